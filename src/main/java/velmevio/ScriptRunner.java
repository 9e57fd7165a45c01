package velmevio;

public final class ScriptRunner {
    private GameSaveManager save_manager;
    private GameState game_state;
    private SpriteManager sprite_manager;
    private ScreenPainter screen_painter;
    private Dialog dialog;
    private SoundManager sound_manager;
    private PlayerController player_controller;
    private TextPanel text_panel;
    private AchievementManager achievement_manager;
    private OpcodeDispatcher opcode_dispatcher;
    private GameStateManager game_state_manager;
    private EmoticonController emoticon_controller;
    private ResourceLoader resource_loader;
    private StageController stage_controller;
    private MapController scroll_controller;
    private BattleScreen battle_screen;
    private SkillEffects skill_effects;
    private ShotConfigurator shot_configurator;
    private ListNode commands_head = new ListNode();
    private int pos;
    private String script_name;
    private int pc;
    private int label_count;
    private int command_count;
    private int[] label_addrs = new int[256];
    private int[] label_ids = new int[256];
    private int[] return_stack = new int[256];
    private int return_sp;
    private int stack_sp;
    private int[] flag_slots = new int[128];
    private boolean run_mode;
    // Set when a command pauses the script, so the next run() resumes at pc.
    private boolean skip_next;
    private int argcountA;
    private int[] argsA;
    private int[] argsB;
    private int jump_label;

    public ScriptRunner() {
        this.game_state = GameState.instance;
    }

    public final void bindSubsystems() {
        this.resource_loader = this.game_state.loader;
        this.save_manager = this.game_state.session;
        this.scroll_controller = this.game_state.viewport;
        this.stage_controller = this.game_state.actors;
        this.shot_configurator = this.game_state.messages;
        this.sound_manager = this.game_state.layout;
        this.player_controller = this.game_state.party;
        this.battle_screen = this.game_state.heroes;
        this.game_state_manager = this.game_state.hud;
        this.skill_effects = this.game_state.input;
        this.sprite_manager = this.game_state.palette;
        this.emoticon_controller = this.game_state.effects;
        this.opcode_dispatcher = this.game_state.dataLoader;
        this.screen_painter = this.game_state.tileDrawer;
        this.dialog = this.game_state.sound;
        this.achievement_manager = this.game_state.achievements;
    }

    public final int loadScript(int scp_index_1based) {
        GameState.log(new StringBuffer("LoadScript ").append(scp_index_1based).toString());
        int label_idx = 0;
        int cmd_count = 0;
        this.pc = 0;
        this.pos = 0;
        // Clear any prior command list.
        this.clearCommands();

        byte[] data = resource_loader.readScpEntry(scp_index_1based);
        if (data == null) return -1;

        byte[] buf = data;
        pos = 2;
        String hdr = ResourceLoader.readString(buf, pos, 9);
        pos += 9;
        this.script_name = hdr;
        if (hdr.compareTo("HO SCRIPT") != 0) return -1;

        // Parse commands until the end of the buffer; labels (opcode 4)
        // are indexed separately.
        NamedRecord cmd;
        while ((cmd = readCommand(buf)) != null) {
            this.commands_head = ListNode.appendNode(this.commands_head, cmd);
            if (cmd.opcode == 4) {
                int[] args = cmd.args;
                this.label_addrs[label_idx] = cmd_count;
                this.label_ids[label_idx] = args[0];
                label_idx++;
            }
            cmd_count++;
        }
        this.label_count = label_idx;
        this.command_count = cmd_count;
        return 0;
    }

    public final void clearCommands() {
        if (this.commands_head == null) return;
        ListNode head = this.commands_head;
        int n = head.size;
        for (int i = n - 1; i >= 0; i--) {
            NamedRecord cmd = (NamedRecord) this.commands_head.getItem(i);
            cmd.args = null;
            cmd.label = null;
        }
        if (this.commands_head != null) {
            this.commands_head = this.commands_head.tail();
        }
    }

    // Read one command from buf at pos; returns null at the end of the script
    private NamedRecord readCommand(byte[] buf) {
        int end = ResourceLoader.readIntLE(buf, 0, 2);
        if (pos >= end) return null;

        NamedRecord cmd = new NamedRecord();
        NamedRecord c2 = cmd;
        c2.opcode = 0;
        c2.level = 0;
        c2.args = null;
        c2.label = null;

        c2.opcode = ResourceLoader.readIntLE(buf, pos, 4); pos += 4;
        c2.level = ResourceLoader.readIntLE(buf, pos, 4); pos += 4;

        int[] argv = null;
        if (c2.level > 0) {
            c2.args = new int[c2.level];
            argv = c2.args;
        }
        for (int i = 0; i < c2.level; i++) {
            int v = ResourceLoader.readIntLE(buf, pos, 4);
            pos += 4;
            argv[i] = v;
        }
        int label_len = ResourceLoader.readIntLE(buf, pos, 4);
        pos += 4;
        if (label_len > 0) {
            String s = ResourceLoader.readString(buf, pos, label_len);
            pos += label_len;
            c2.label = s;
        } else {
            c2.label = null;
        }
        return c2;
    }

    private int findLabel(int id) {
        for (int i = 0; i < label_count; i++) {
            if (label_ids[i] == id) return label_addrs[i];
        }
        return -1;
    }

    private boolean advance(boolean follow_jumps) {
        NamedRecord cmd;
        do {
            // Advance PC; bail out if we ran off the end of the list.
            pc++;
            if (pc >= command_count) {
                return_sp = -1;
                return false;
            }
            cmd = (NamedRecord) commands_head.getItem(pc);
            if (cmd == null) return false;
        } while (cmd.opcode == 10);

        // opcode 8: jump to a label, pushing the return address.
        if (cmd.opcode == 8 && follow_jumps) {
            if (jumpToLabel(cmd.args[0])) return true;
            return_sp = -1;
            return false;
        }
        // opcode 9 ends the script.
        if (cmd.opcode == 9 && follow_jumps) {
            return_sp = -1;
            return false;
        }
        // opcode 5: return to the caller; a jump found there is followed.
        if (cmd.opcode == 5 && follow_jumps) {
            boolean popped = false;
            if (!(return_sp < 0)) {
                pc = return_stack[return_sp];
                return_sp--;
                popped = true;
            }
            if (popped) {
                cmd = (NamedRecord) commands_head.getItem(pc);
                if (cmd.opcode == 8) {
                    jumpToLabel(cmd.args[0]);
                }
                return true;
            }
            return_sp = -1;
            return false;
        }
        if (pc >= command_count) {
            return_sp = -1;
            return false;
        }
        return true;
    }

    // Pushes the return address; fails when the stack is over 100 deep or the label is missing.
    private boolean jumpToLabel(int id) {
        if (return_sp > 100) return false;
        int addr = findLabel(id);
        if (addr == -1) return false;
        return_stack[++return_sp] = pc + 1;
        pc = addr;
        return true;
    }

    private int currentOpcode() {
        NamedRecord cmd = (NamedRecord) commands_head.getItem(pc);
        return cmd.opcode;
    }

    private int[] currentArgs() {
        NamedRecord cmd = (NamedRecord) commands_head.getItem(pc);
        return cmd.args;
    }

    private NamedRecord currentCommand() {
        return (NamedRecord) commands_head.getItem(pc);
    }

    private int currentCount() {
        NamedRecord cmd = (NamedRecord) commands_head.getItem(pc);
        return cmd.level;
    }

    public final void run(int first_command_idx, int init_pc, boolean headless_mode) {
        boolean skip_start;
        if (skip_next) {
            skip_start = true;
            skip_next = false;
        } else {
            skip_start = false;
        }
        if (skip_start == false) {
            int idx = first_command_idx + 1;
            this.return_sp = -1;
            int addr = findLabel(idx);
            boolean ok;
            if (addr == -1) ok = false;
            else { this.pc = addr; ok = true; }
            if (ok == false) return;
        }

        this.run_mode = true;
        while (run_mode) {
            boolean ok = this.advance(true);
            if (!ok) {
                this.game_state.opcode = 0;
                this.run_mode = false;
                save_manager.progress.index++;
                continue;
            }

            if (this.game_state.opcode != 28 && this.game_state.opcode != 49
                    && this.game_state.opcode != 54 && this.game_state.opcode != 0) {
                this.game_state.showText = true;
            } else {
                this.game_state.showText = false;
            }

            int opc = currentOpcode();
            int[] p = currentArgs();
            GameState gs = this.game_state;
            gs.opcode = opc;

            switch (opc) {
                case 1: {
                    // if: push the flag; when it is clear, skip to the matching else marker
                    int slot = p[0]; int addr26 = p[1];
                    return_stack[++stack_sp] = flag_slots[slot];
                    if (return_stack[stack_sp] != 0) {
                        continue;
                    }
                    int op; int[] args;
                    do {
                        if (advance(false) == false) {
                            run_mode = false;
                            break;
                        }
                        op = currentOpcode();
                        args = currentArgs();
                    } while (op != 2 || addr26 != args[0]);
                    continue;
                }
                case 2: {
                    // else: invert the flag; when it is now clear, skip to the matching end marker
                    int cond = p[0];
                    int idx = stack_sp;
                    return_stack[idx] = return_stack[idx] == 0 ? 1 : 0;
                    if (return_stack[stack_sp] != 0) {
                        continue;
                    }
                    int op; int[] args;
                    do {
                        if (advance(false) == false) {
                            run_mode = false;
                            break;
                        }
                        op = currentOpcode();
                        args = currentArgs();
                    } while (op != 3 || cond != args[0]);
                    continue;
                }
                case 3: {
                    stack_sp--;
                    continue;
                }
                case 6: {
                    flag_slots[p[0]] = 1; continue;
                }
                case 7: {
                    flag_slots[p[0]] = 0; continue;
                }
                case 11: {
                    // set the flag and restart from the top, skipping to the matching opcode 12
                    flag_slots[p[0]] = 1;
                    jump_label = p[0];
                    pc = 0;
                    skip_next = false;
                    while (true) {
                        if (advance(false) == false) { run_mode = false; break; }
                        int _opc = currentOpcode(); int[] _p = currentArgs();
                        if (_opc == 12 && _p[0] == jump_label) break;
                    }
                    continue;
                }
                case 12: {
                    // the flag is read, but nothing depends on it
                    if (flag_slots[p[0]] == 0) {
                    }
                    continue;
                }
                case 13: {
                    stack_sp--;
                    continue;
                }
                case 20:
                case 50: {
                    game_state.text = currentCommand().label;
                    run_mode = false;
                    skip_next = true;
                    continue;
                }
                case 21: {
                    run_mode = false;
                    skip_next = true;
                    continue;
                }
                case 22: {
                    int n = argcountA = currentCount();
                    argsA = new int[n];
                    for (int i = 0; i < argcountA; i++) argsA[i] = p[i];
                    continue;
                }
                case 23: {
                    argsB = new int[currentCount()];
                    for (int i = 0; i < argsB.length; i++) argsB[i] = p[i];
                    continue;
                }
                case 24: {
                    this.scroll_controller.setScroll(p[0] * scroll_controller.map.tileWidth,
                            p[1] * scroll_controller.map.tileHeight);
                    run_mode = false;
                    skip_next = true;
                    continue;
                }
                case 25: {
                    game_state.timeout = 5;
                    game_state.mode = 0;
                    game_state.text = currentCommand().label;
                    run_mode = false;
                    game_state.counter.count = 0;
                    game_state.active = true;
                    skip_next = true;
                    continue;
                }
                case 26: {
                    game_state.actor = stage_controller.findUnitByName(currentCommand().label);
                    if (game_state.paused == false) {
                        boolean adj = game_state.actor.actionId == 32
                                || game_state.actor.actionId == 31;
                        if (adj) {
                            scroll_controller.setTarget(game_state.actor.moveState.x,
                                    game_state.actor.moveState.y - 115);
                        } else {
                            scroll_controller.setTarget(game_state.actor.moveState.x,
                                    game_state.actor.moveState.y);
                        }
                    }
                    continue;
                }
                case 27: {
                    if (headless_mode == false) {
                        if (p[0] == 0) {
                            continue;
                        }
                        GameState.log(game_state.soundName);
                        game_state.timer = p[0];
                    }
                    run_mode = false;
                    skip_next = true;
                    continue;
                }
                case 28: {
                    game_state.counter.count = p[0];
                    run_mode = false;
                    skip_next = true;
                    continue;
                }
                case 29: {
                    game_state.counter.count = p[0];
                    text_panel = game_state.newTextPanel();
                    text_panel.load();
                    battle_screen.prepareBattle((byte) game_state.counter.count, 0);
                    game_state.refresh();
                    run_mode = false;
                    skip_next = true;
                    continue;
                }
                case 30: {
                    int idx = p[0];
                    if (headless_mode == false) {
                        BoxedInt ai = new BoxedInt(idx);
                        shot_configurator.createAction(null, game_state.actor, 12, ai);
                    }
                    run_mode = false;
                    skip_next = true;
                    continue;
                }
                case 31: {
                    scroll_controller.setTarget(p[0] * scroll_controller.map.tileWidth,
                            p[1] * scroll_controller.map.tileHeight);
                    continue;
                }
                case 32: {
                    int init_pc2 = p[0];
                    if (headless_mode) {
                        stage_controller.placeUnit(game_state.actor, init_pc2, game_state.actor.prevState.duration);
                    } else {
                        BoxedInt ai = new BoxedInt(init_pc2);
                        shot_configurator.createAction(null, game_state.actor, 3, ai);
                    }
                    run_mode = false;
                    skip_next = true;
                    continue;
                }
                case 33: {
                    game_state.active = true;
                    game_state.counter.count = 2;
                    run_mode = false;
                    skip_next = true;
                    continue;
                }
                case 34: {
                    // set_paused(true) on player entity
                    LevelState e = (LevelState) player_controller.player.behavior;
                    e.paused = true;
                    continue;
                }
                case 35: {
                    LevelState e = (LevelState) player_controller.player.behavior;
                    e.paused = false;
                    continue;
                }
                case 36: {
                    game_state.lock = true;
                    Character tgt = stage_controller.findUnitByName(currentCommand().label);
                    shot_configurator.createAction(null, tgt, 6, null);
                    continue;
                }
                case 37: {
                    game_state.timer = p[0];
                    run_mode = false;
                    skip_next = true;
                    continue;
                }
                case 38: {
                    if (p[0] == 0) game_state.actor.isAlive = true;
                    else game_state.actor.isAlive = false;
                    continue;
                }
                case 39: {
                    game_state.counter.count = 0;
                    game_state.active = true;
                    run_mode = false;
                    skip_next = true;
                    if (game_state.mode == -1) {
                        game_state.timeout = 5;
                        game_state.mode = 0;
                    } else {
                        game_state.mode = 3;
                    }
                    continue;
                }
                case 40: {
                    // alias "少年魔王" -> "卡迪" before name lookup.
                    String name = currentCommand().label;
                    if (name.compareTo("\u5c11\u5e74\u9b54\u738b") == 0) {
                        name = "\u5361\u8fea";
                    }
                    int found = -1;
                    for (int k = 0; k < 76; k++) {
                        if (name.compareTo(stage_controller.unitTypes[k].name) == 0) {
                            found = k; break;
                        }
                    }
                    int idx = found;
                    Character c = stage_controller.spawnUnit(idx, p[0], p[1]);
                    int[] pp = currentArgs();
                    if (c != null) {
                        if (pp[2] == 0) c.isAlive = true;
                        else c.isAlive = false;
                    }
                    continue;
                }
                case 41: {
                    // hide a unit by name
                    String name = this.currentCommand().label;
                    Character found = this.stage_controller.findUnitByName(name);
                    if (found != null) found.isVisible = false;
                    continue;
                }
                case 42: {
                    // place the current actor
                    stage_controller.placeUnit(game_state.actor, p[0], p[1]);
                    boolean alive = (p.length > 2 && p[2] == 0);
                    Character c = game_state.actor;
                    c.isAlive = alive;
                    game_state.actor.controller.visible = false;
                    game_state.actor.controller.y = 0;
                    game_state.actor.controller.width = 0;
                    game_state.actor.controller.locked = false;
                    if (game_state.paused == false) {
                        scroll_controller.setTarget(game_state.actor.moveState.x,
                                game_state.actor.moveState.y);
                    }
                    continue;
                }
                case 43: {
                    scroll_controller.drawAnimations();
                    continue;
                }
                case 44: {
                    // Mode 38 resets the hero; any other mode only sets the battle phase.
                    if (save_manager.progress.mode != 38) {
                        battle_screen.battleState.phase = 2;
                        battle_screen.battleState.hitTime = game_state_manager.getTime();
                        continue;
                    }
                    text_panel = game_state.newTextPanel();
                    text_panel.load();
                    text_panel.drawLabels();
                    battle_screen.battleState.resetTime = game_state_manager.getTime();
                    save_manager.progress.mode = 0;
                    LevelState p_ = (LevelState) player_controller.player.behavior;
                    player_controller.player.maxHp = 300;
                    player_controller.player.hp = 300;
                    p_.maxMp = 300;
                    p_.mp = 300;
                    sound_manager.channels[0].volume = 0;
                    sound_manager.channels[0].enabled = false;
                    battle_screen.applyMoveSpeed(save_manager.settings.slot);
                    // reset skill levels then grant the default skill table
                    for (int i = 0; i < 30; i++) (p_).skillLevels[i] = 0;
                    (p_).skillLevels[0] = 1;  (p_).skillSlots[0][0] = 0;  (p_).skillSlots[0][1] = -1; (p_).skillSlots[0][2] = -1;
                    (p_).skillLevels[10] = 1; (p_).skillSlots[1][0] = 10; (p_).skillSlots[1][1] = -1; (p_).skillSlots[1][2] = -1;
                    (p_).skillLevels[20] = 1; (p_).skillSlots[2][0] = 20; (p_).skillSlots[2][1] = -1; (p_).skillSlots[2][2] = -1;
                    (p_).skillPoints = 4;
                    p_ = (LevelState) player_controller.player.behavior; p_.startPoint.value = -1;
                    for (int i = 0; i < 14; i++) p_.props[i].value = false;
                    skill_effects.clearFlags(player_controller.player);
                    battle_screen.release();
                    player_controller.loadSkills();
                    text_panel.drawLabels();
                    for (int i = 0; i < 3; i++) sprite_manager.loadSprite("hero", i, player_controller.handSprites[i]);
                    for (int i = 0; i < 3; i++) {
                        for (int j = 0; j < 3; j++) {
                            p_ = (LevelState) player_controller.player.behavior;
                            if ((p_).skillSlots[i][j] >= 0) sprite_manager.loadSprite("heroskill", p_.skillSlots[i][j], player_controller.effectSprites[p_.skillSlots[i][j]]);
                        }
                    }
                    player_controller.setAction(0);
                    p_ = (LevelState) player_controller.player.behavior; p_.endPoint.value = -1;
                    // clear the flash flag and the 16 menu flags
                    battle_screen.battleState.flashing = false;
                    p_.charge = 0;
                    for (int i = 0; i < 16; i++) game_state.menuFlags[i] = false;
                    save_manager.saveProgress();
                    save_manager.saveConfig();
                    scroll_controller.updateSprites();
                    battle_screen.prepareBattle(0, 0);
                    game_state.refresh();
                    continue;
                }
                case 45: {
                    // show an emoticon over the actor
                    if (headless_mode == false) {
                        emoticon_controller.showEmoticon(game_state.actor, (byte) p[0]);
                    }
                    run_mode = false;
                    skip_next = true;
                    continue;
                }
                case 46: { this.game_state.paused = true; continue; }
                case 47: { this.game_state.paused = false; continue; }
                case 48: { this.game_state.lock = true; continue; }
                case 49: { run_mode = false; skip_next = true; continue; }
                case 51: {
                    sound_manager.channels[0].volume = 0;
                    sound_manager.channels[0].enabled = false;
                    continue;
                }
                case 52: {
                    // choice key
                    if (headless_mode == false) {
                        switch (p[0]) {
                            case 0: player_controller.handleKey(42); break;
                            case 1: player_controller.handleKey(48); break;
                            case 2: player_controller.handleKey(35); break;
                            default: break;
                        }
                    }
                    run_mode = false;
                    skip_next = true;
                    continue;
                }
                case 54: {
                    GameState.log(game_state.soundName);
                    game_state.timer = p[0];
                    run_mode = false;
                    skip_next = true;
                    continue;
                }
                case 55: {
                    opcode_dispatcher.drawTiles(game_state.actor.height, game_state.actor.animator, 9);
                    run_mode = false;
                    skip_next = true;
                    continue;
                }
                case 56: {
                    game_state.mode = 0;
                    game_state.text = currentCommand().label;
                    run_mode = false;
                    skip_next = true;
                    continue;
                }
                case 57: {
                    int init_pc2 = p[0];
                    if (headless_mode) {
                        stage_controller.placeUnit(game_state.actor, p[0], game_state.actor.prevState.duration);
                    } else {
                        BoxedInt ai = new BoxedInt(init_pc2);
                        shot_configurator.createAction(null, game_state.actor, 3, ai);
                    }
                    run_mode = false;
                    skip_next = true;
                    continue;
                }
                case 58: { run_mode = false; skip_next = true; continue; }
                case 59: {
                    game_state.counter.count = 0;
                    run_mode = false;
                    skip_next = true;
                    continue;
                }
                case 60: {
                    GameState me = game_state;
                    me.counter.count = 0;
                    me.text = currentCommand().label;
                    run_mode = false;
                    skip_next = true;
                    continue;
                }
                case 61: {
                    game_state.active = true;
                    game_state.counter.count = 0;
                    game_state.text = currentCommand().label;
                    run_mode = false;
                    skip_next = true;
                    continue;
                }
                case 62: {
                    battle_screen.battleState.phase = 4;
                    game_state.active = true;
                    game_state.counter.count = 0;
                    game_state.mode = 0;
                    battle_screen.loadDialogTexts();
                    continue;
                }
                default: {
                    continue;
                }
            }
        }
    }

    // Advances the command the script is waiting on by one frame.
    public final boolean tick() {
        boolean keep_running_tick = true;
        int idx = 0;
        if (game_state.opcode != 28 && game_state.opcode != 49
                && game_state.opcode != 54 && game_state.opcode != 0) {
            game_state.showText = true;
        } else {
            game_state.showText = false;
        }
        switch (game_state.opcode) {
            case 20:
            case 21:
            case 22:
            case 23:
            case 29:
            case 31:
            case 46:
            case 47:
            case 54: break;
            case 24: {
                if (scroll_controller.moveToward(scroll_controller.map.targetX,
                        scroll_controller.map.targetY, 32)) {
                    run(save_manager.progress.index, 0, false);
                }
                break;
            }
            case 25: {
                battle_screen.fillScreen(0);
                battle_screen.battleState.frame++;
                if (battle_screen.battleState.frame > 4) {
                    battle_screen.battleState.frame = 4;
                }
                break;
            }
            case 27: {
                if (game_state.isItemReady(game_state.soundName, game_state.timer)) {
                    game_state.timer = 0;
                    idx = save_manager.progress.index;
                    run(idx, 0, false);
                }
                keep_running_tick = true;
                break;
            }
            case 28: {
                int lhs = stage_controller.countPlayerUnits();
                int rhs = game_state.counter.count;
                if (lhs <= rhs) {
                    screen_painter.buffer = null;
                    game_state.cursor = null;
                    dialog.clearBlack();
                    game_state.counter.count = 0;
                    idx = save_manager.progress.index;
                    int no_args = 0;
                    run(idx, no_args, false);
                    opcode_dispatcher.drawTiles(player_controller.player.height,
                                        player_controller.player.animator, 1);
                }
                break;
            }
            case 30: {
                if (sprite_manager.isAnimDone(stage_controller.animSet.actionAnims[game_state.actor.actionId],
                        game_state.actor.width)) {
                    idx = save_manager.progress.index;
                    int no_args = 0;
                    run(idx, no_args, false);
                }
                break;
            }
            case 32: {
                // wait until the actor reaches its destination
                if (!game_state.paused) {
                    stage_controller.canAttackAhead(game_state.actor.slots);
                }
                boolean reached = StageController.inRange(game_state.actor, game_state.actor.speed);
                if (reached) {
                    shot_configurator.createAction(null, game_state.actor, 4, null);
                    idx = save_manager.progress.index;
                    int no = 0;
                    run(idx, no, false);
                }
                keep_running_tick = true;
                break;
            }
            case 33: {
                // counter rises to 32, then falls back to 2
                if (game_state.active) {
                    game_state.counter.count += 2;
                    if (game_state.counter.count > 32) {
                        game_state.counter.count = 32;
                        game_state.active = false;
                    }
                } else {
                    game_state.counter.count -= 2;
                    if (game_state.counter.count < 2) {
                        game_state.counter.count = 2;
                        idx = save_manager.progress.index;
                        int no = -1;
                        run(idx, no, false);
                    }
                }
                break;
            }
            case 37: {
                // wait for the timer to run out
                game_state.timer--;
                if (game_state.timer <= 0) {
                    idx = save_manager.progress.index;
                    int no = 0;
                    run(idx, no, false);
                }
                break;
            }
            case 39: {
                if (game_state.active) {
                    game_state.counter.count += 5;
                    if (game_state.counter.count > 32) {
                        game_state.active = false;
                        game_state.counter.count = 0;
                        idx = save_manager.progress.index;
                        int no = 0;
                        run(idx, no, false);
                    }
                }
                break;
            }
            case 45: {
                // wait for the impact animation
                if (sprite_manager.isAnimDone(stage_controller.animSet.impactAnim,
                        game_state.actor.actorSlot.anim)) {
                    game_state.actor.actorSlot.active = false;
                    idx = save_manager.progress.index;
                    int no = 0;
                    run(idx, no, false);
                }
                break;
            }
            case 49: {
                if (!game_state.lock) {
                    idx = save_manager.progress.index;
                    int no = 0;
                    run(idx, no, false);
                    opcode_dispatcher.drawTiles(player_controller.player.height,
                                      player_controller.player.animator, 1);
                }
                break;
            }
            case 52: {
                LevelState pe = (LevelState) player_controller.player.behavior;
                if (pe.endPoint.value > 0) {
                    battle_screen.battleState.flashing = true;
                    int color = screen_painter.toRgb565(0, 0, 0);
                    battle_screen.fillScreen(color);
                    if (sprite_manager.isAnimDone(battle_screen.battleState.stats[6], pe.endPoint)) {
                        battle_screen.battleState.flashing = false;
                        pe.endPoint.value = -1;
                        idx = save_manager.progress.index;
                        int no = 0;
                        run(idx, no, false);
                    }
                } else {
                    idx = save_manager.progress.index;
                    int no = 0;
                    run(idx, no, false);
                }
                break;
            }
            case 55: {
                ActorState ap = (ActorState) game_state.actor.behavior;
                if (ap.done) {
                    game_state.actor.isVisible = false;
                    idx = save_manager.progress.index;
                    int no = 0;
                    run(idx, no, false);
                    game_state.counter.count = 0;
                    game_state.mode = 1;
                }
                break;
            }
            case 56: {
                // flash black, then white, then wait until the frame count passes 35
                switch (battle_screen.battleState.frame) {
                    case 0: {
                        int c = screen_painter.toRgb565(0, 0, 0);
                        battle_screen.fillScreen(c);
                        break;
                    }
                    case 1: {
                        int c = screen_painter.toRgb565(255, 255, 255);
                        battle_screen.fillScreen(c);
                        break;
                    }
                    default:
                        break;
                }
                battle_screen.battleState.frame++;
                if (battle_screen.battleState.frame > 35) {
                    battle_screen.battleState.frame = 0;
                    idx = save_manager.progress.index;
                    int no = 0;
                    run(idx, no, false);
                }
                keep_running_tick = false;
                break;
            }
            case 57: {
                if (game_state.paused == false) {
                    stage_controller.canAttackAhead(game_state.actor.slots);
                }
                boolean reached = StageController.inRange(game_state.actor, game_state.actor.speed);
                if (reached) {
                    keep_running_tick = false;
                    idx = save_manager.progress.index;
                    int no = 0;
                    run(idx, no, false);
                } else {
                    keep_running_tick = true;
                }
                break;
            }
            case 58: {
                if (game_state.counter.count < 32) {
                    game_state.counter.count++;
                } else {
                    battle_screen.battleState.frame = 0;
                    idx = save_manager.progress.index;
                    int no = 0;
                    run(idx, no, false);
                }
                break;
            }
            case 59: {
                if (game_state.counter.count < 32) {
                    game_state.counter.count++;
                } else {
                    game_state.counter.count = 0;
                    idx = save_manager.progress.index;
                    run(idx, 0, false);
                }
                break;
            }
            case 60: {
                // wait until the whole text has been shown
                String str = game_state.text;
                if (game_state.counter.count >= str.length()) {
                    game_state.counter.count = 0;
                    idx = save_manager.progress.index;
                    int no = 0;
                    run(idx, no, false);
                }
                break;
            }
            case 61: {
                if (game_state.active) {
                    game_state.counter.count++;
                    if (game_state.counter.count > 32) {
                        game_state.counter.count = 32;
                    }
                } else {
                    game_state.counter.count--;
                    if (game_state.counter.count < 0) {
                        game_state.counter.count = 0;
                        idx = save_manager.progress.index;
                        int no = -1;
                        run(idx, no, false);
                        achievement_manager.onEvent(49, 1);
                        save_manager.saveConfig();
                    }
                }
                break;
            }
            default:
                // Outside modes 32 and 33, and when not paused, update the player.
                if (!game_state.paused && save_manager.progress.mode != 32 && save_manager.progress.mode != 33) {
                    stage_controller.canAttackAhead(player_controller.player);
                }
                break;
        }
        return keep_running_tick;
    }

    // Runs commands headless until one of opcodes 28, 49, 39 or 44 is reached.
    public final void runUntilPause() {
        while (game_state.opcode != 28 && game_state.opcode != 49
                && game_state.opcode != 39 && game_state.opcode != 44) {
            run(game_state.opcode, 0, true);
        }
    }
}
