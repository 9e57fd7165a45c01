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
    private int[] flag_stack = new int[256];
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
        this.save_manager = this.game_state.saveManager;
        this.scroll_controller = this.game_state.mapController;
        this.stage_controller = this.game_state.stage;
        this.shot_configurator = this.game_state.shots;
        this.sound_manager = this.game_state.sound;
        this.player_controller = this.game_state.player;
        this.battle_screen = this.game_state.battleScreen;
        this.game_state_manager = this.game_state.stateManager;
        this.skill_effects = this.game_state.skills;
        this.sprite_manager = this.game_state.sprites;
        this.emoticon_controller = this.game_state.emoticons;
        this.opcode_dispatcher = this.game_state.dispatcher;
        this.screen_painter = this.game_state.screen;
        this.dialog = this.game_state.dialog;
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
            if (cmd.id == 4) {
                int[] args = cmd.list;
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
            cmd.list = null;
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
        c2.id = 0;
        c2.level = 0;
        c2.list = null;
        c2.label = null;

        c2.id = ResourceLoader.readIntLE(buf, pos, 4); pos += 4;
        c2.level = ResourceLoader.readIntLE(buf, pos, 4); pos += 4;

        int[] argv = null;
        if (c2.level > 0) {
            c2.list = new int[c2.level];
            argv = c2.list;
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
        } while (cmd.id == 10);

        // opcode 8: jump to a label, pushing the return address.
        if (cmd.id == 8 && follow_jumps) {
            if (jumpToLabel(cmd.list[0])) return true;
            return_sp = -1;
            return false;
        }
        // opcode 9 ends the script.
        if (cmd.id == 9 && follow_jumps) {
            return_sp = -1;
            return false;
        }
        // opcode 5: return to the caller; a jump found there is followed.
        if (cmd.id == 5 && follow_jumps) {
            boolean popped = false;
            if (!(return_sp < 0)) {
                pc = return_stack[return_sp];
                return_sp--;
                popped = true;
            }
            if (popped) {
                cmd = (NamedRecord) commands_head.getItem(pc);
                if (cmd.id == 8) {
                    jumpToLabel(cmd.list[0]);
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
        return cmd.id;
    }

    private int[] currentArgs() {
        NamedRecord cmd = (NamedRecord) commands_head.getItem(pc);
        return cmd.list;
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
                this.game_state.dialogOpen = true;
            } else {
                this.game_state.dialogOpen = false;
            }

            int opc = currentOpcode();
            int[] p = currentArgs();
            GameState gs = this.game_state;
            gs.opcode = opc;

            switch (opc) {
                case 1: {
                    // if: push the flag; when it is clear, skip to the matching else marker
                    int slot = p[0]; int addr26 = p[1];
                    flag_stack[++stack_sp] = flag_slots[slot];
                    if (flag_stack[stack_sp] != 0) {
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
                    flag_stack[idx] = flag_stack[idx] == 0 ? 1 : 0;
                    if (flag_stack[stack_sp] != 0) {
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
                    stack_sp--;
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
                    game_state.message = currentCommand().label;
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
                    this.scroll_controller.setScroll(p[0] * scroll_controller.map.sx,
                            p[1] * scroll_controller.map.sy);
                    run_mode = false;
                    skip_next = true;
                    continue;
                }
                case 25: {
                    game_state.timeout = 5;
                    game_state.mode = 0;
                    game_state.message = currentCommand().label;
                    run_mode = false;
                    game_state.counter.value = 0;
                    game_state.active = true;
                    skip_next = true;
                    continue;
                }
                case 26: {
                    game_state.focusActor = stage_controller.findUnitByName(currentCommand().label);
                    if (game_state.paused == false) {
                        boolean adj = game_state.focusActor.y == 32
                                || game_state.focusActor.y == 31;
                        if (adj) {
                            scroll_controller.setTarget(game_state.focusActor.moveState.x,
                                    game_state.focusActor.moveState.y - 115);
                        } else {
                            scroll_controller.setTarget(game_state.focusActor.moveState.x,
                                    game_state.focusActor.moveState.y);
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
                    game_state.counter.value = p[0];
                    run_mode = false;
                    skip_next = true;
                    continue;
                }
                case 29: {
                    game_state.counter.value = p[0];
                    text_panel = game_state.getTextPanel();
                    text_panel.loadLabels();
                    battle_screen.prepareBattle((byte) game_state.counter.value, 0);
                    game_state.releaseTextPanel();
                    run_mode = false;
                    skip_next = true;
                    continue;
                }
                case 30: {
                    int idx = p[0];
                    if (headless_mode == false) {
                        BoxedInt ai = new BoxedInt(idx);
                        shot_configurator.createAction(null, game_state.focusActor, 12, ai);
                    }
                    run_mode = false;
                    skip_next = true;
                    continue;
                }
                case 31: {
                    scroll_controller.setTarget(p[0] * scroll_controller.map.sx,
                            p[1] * scroll_controller.map.sy);
                    continue;
                }
                case 32: {
                    int init_pc2 = p[0];
                    if (headless_mode) {
                        stage_controller.placeUnit(game_state.focusActor, init_pc2, game_state.focusActor.prevState.y);
                    } else {
                        BoxedInt ai = new BoxedInt(init_pc2);
                        shot_configurator.createAction(null, game_state.focusActor, 3, ai);
                    }
                    run_mode = false;
                    skip_next = true;
                    continue;
                }
                case 33: {
                    game_state.active = true;
                    game_state.counter.value = 2;
                    run_mode = false;
                    skip_next = true;
                    continue;
                }
                case 34: {
                    // set_paused(true) on player entity
                    LevelState e = (LevelState) player_controller.player.owner;
                    e.paused = true;
                    continue;
                }
                case 35: {
                    LevelState e = (LevelState) player_controller.player.owner;
                    e.paused = false;
                    continue;
                }
                case 36: {
                    game_state.inputLock = true;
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
                    if (p[0] == 0) game_state.focusActor.isAlive = true;
                    else game_state.focusActor.isAlive = false;
                    continue;
                }
                case 39: {
                    game_state.counter.value = 0;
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
                    Character c = stage_controller.createUnit(idx, p[0], p[1]);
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
                    stage_controller.placeUnit(game_state.focusActor, p[0], p[1]);
                    boolean alive = (p.length > 2 && p[2] == 0);
                    Character c = game_state.focusActor;
                    c.isAlive = alive;
                    game_state.focusActor.motion.moving = false;
                    game_state.focusActor.motion.x = 0;
                    game_state.focusActor.motion.y = 0;
                    game_state.focusActor.motion.locked = false;
                    if (game_state.paused == false) {
                        scroll_controller.setTarget(game_state.focusActor.moveState.x,
                                game_state.focusActor.moveState.y);
                    }
                    continue;
                }
                case 43: {
                    scroll_controller.drawAnimations();
                    continue;
                }
                case 44: {
                    // Mode 38 resets the hero; any other mode only sets the battle phase.
                    if (save_manager.progress.stage != 38) {
                        battle_screen.battleState.mode = 2;
                        battle_screen.battleState.endTime = game_state_manager.getTime();
                        continue;
                    }
                    text_panel = game_state.getTextPanel();
                    text_panel.loadLabels();
                    text_panel.drawLabels();
                    battle_screen.battleState.startTime = game_state_manager.getTime();
                    save_manager.progress.stage = 0;
                    LevelState p_ = (LevelState) player_controller.player.owner;
                    player_controller.player.hp = 300;
                    player_controller.player.attackPower = 300;
                    p_.scrollY = 300;
                    p_.speedZ = 300;
                    sound_manager.channels[0].priority = 0;
                    sound_manager.channels[0].active = false;
                    battle_screen.applyMoveSpeed(save_manager.settings.speedLevel);
                    // reset skill levels then grant the default skill table
                    for (int i = 0; i < 30; i++) (p_).tags[i] = 0;
                    (p_).tags[0] = 1;  (p_).keyGrid[0][0] = 0;  (p_).keyGrid[0][1] = -1; (p_).keyGrid[0][2] = -1;
                    (p_).tags[10] = 1; (p_).keyGrid[1][0] = 10; (p_).keyGrid[1][1] = -1; (p_).keyGrid[1][2] = -1;
                    (p_).tags[20] = 1; (p_).keyGrid[2][0] = 20; (p_).keyGrid[2][1] = -1; (p_).keyGrid[2][2] = -1;
                    (p_).skillPoints = 4;
                    p_ = (LevelState) player_controller.player.owner; p_.startPoint.type = -1;
                    for (int i = 0; i < 14; i++) p_.props[i].active = false;
                    skill_effects.clearFlags(player_controller.player);
                    battle_screen.release();
                    player_controller.loadSkills();
                    text_panel.drawLabels();
                    for (int i = 0; i < 3; i++) sprite_manager.loadSprite("hero", i, player_controller.handSprites[i]);
                    for (int i = 0; i < 3; i++) {
                        for (int j = 0; j < 3; j++) {
                            p_ = (LevelState) player_controller.player.owner;
                            if ((p_).keyGrid[i][j] >= 0) sprite_manager.loadSprite("heroskill", p_.keyGrid[i][j], player_controller.effectSprites[p_.keyGrid[i][j]]);
                        }
                    }
                    player_controller.setAction(0);
                    p_ = (LevelState) player_controller.player.owner; p_.endPoint.type = -1;
                    // clear the flash flag and the 16 menu flags
                    battle_screen.battleState.flashing = false;
                    p_.speedX = 0;
                    for (int i = 0; i < 16; i++) game_state.keyStates[i] = false;
                    save_manager.saveProgress();
                    save_manager.saveLevel();
                    scroll_controller.updateSprites();
                    battle_screen.prepareBattle(0, 0);
                    game_state.releaseTextPanel();
                    continue;
                }
                case 45: {
                    // show an emoticon over the actor
                    if (headless_mode == false) {
                        emoticon_controller.showEmoticon(game_state.focusActor, (byte) p[0]);
                    }
                    run_mode = false;
                    skip_next = true;
                    continue;
                }
                case 46: { this.game_state.paused = true; continue; }
                case 47: { this.game_state.paused = false; continue; }
                case 48: { this.game_state.inputLock = true; continue; }
                case 49: { run_mode = false; skip_next = true; continue; }
                case 51: {
                    sound_manager.channels[0].priority = 0;
                    sound_manager.channels[0].active = false;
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
                    opcode_dispatcher.executeOpcode(game_state.focusActor.height, game_state.focusActor.animator, 9);
                    run_mode = false;
                    skip_next = true;
                    continue;
                }
                case 56: {
                    game_state.mode = 0;
                    game_state.message = currentCommand().label;
                    run_mode = false;
                    skip_next = true;
                    continue;
                }
                case 57: {
                    int init_pc2 = p[0];
                    if (headless_mode) {
                        stage_controller.placeUnit(game_state.focusActor, p[0], game_state.focusActor.prevState.y);
                    } else {
                        BoxedInt ai = new BoxedInt(init_pc2);
                        shot_configurator.createAction(null, game_state.focusActor, 3, ai);
                    }
                    run_mode = false;
                    skip_next = true;
                    continue;
                }
                case 58: { run_mode = false; skip_next = true; continue; }
                case 59: {
                    game_state.counter.value = 0;
                    run_mode = false;
                    skip_next = true;
                    continue;
                }
                case 60: {
                    GameState me = game_state;
                    me.counter.value = 0;
                    me.message = currentCommand().label;
                    run_mode = false;
                    skip_next = true;
                    continue;
                }
                case 61: {
                    game_state.active = true;
                    game_state.counter.value = 0;
                    game_state.message = currentCommand().label;
                    run_mode = false;
                    skip_next = true;
                    continue;
                }
                case 62: {
                    battle_screen.battleState.mode = 4;
                    game_state.active = true;
                    game_state.counter.value = 0;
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
            game_state.dialogOpen = true;
        } else {
            game_state.dialogOpen = false;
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
                if (scroll_controller.moveToward(scroll_controller.map.atkBonus,
                        scroll_controller.map.defBonus, 32)) {
                    run(save_manager.progress.index, 0, false);
                }
                break;
            }
            case 25: {
                battle_screen.queueFade(0);
                battle_screen.battleState.frame++;
                if (battle_screen.battleState.frame > 4) {
                    battle_screen.battleState.frame = 4;
                }
                break;
            }
            case 27: {
                if (game_state.checkTimer(game_state.waitTimer, game_state.timer)) {
                    game_state.timer = 0;
                    idx = save_manager.progress.index;
                    run(idx, 0, false);
                }
                keep_running_tick = true;
                break;
            }
            case 28: {
                int lhs = stage_controller.countCombatants();
                int rhs = game_state.counter.value;
                if (lhs <= rhs) {
                    screen_painter.buffer = null;
                    game_state.pixelBuffer = null;
                    screen_painter.clearBlack();
                    game_state.counter.value = 0;
                    idx = save_manager.progress.index;
                    int no_args = 0;
                    run(idx, no_args, false);
                    opcode_dispatcher.executeOpcode(player_controller.player.height,
                                        player_controller.player.animator, 1);
                }
                // the player fights meanwhile: the view follows the hero as when no script runs
                if (!game_state.paused && save_manager.progress.stage != 32 && save_manager.progress.stage != 33) {
                    stage_controller.canAttackAhead(player_controller.player);
                }
                break;
            }
            case 30: {
                if (sprite_manager.advancePose(stage_controller.unitTable.spriteSets[game_state.focusActor.y],
                        game_state.focusActor.statC)) {
                    idx = save_manager.progress.index;
                    int no_args = 0;
                    run(idx, no_args, false);
                }
                break;
            }
            case 32: {
                // wait until the actor reaches its destination
                if (!game_state.paused) {
                    stage_controller.canAttackAhead(game_state.focusActor);
                }
                boolean reached = StageController.inRange(game_state.focusActor, game_state.focusActor.targetColumn);
                if (reached) {
                    shot_configurator.createAction(null, game_state.focusActor, 4, null);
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
                    game_state.counter.value += 2;
                    if (game_state.counter.value > 32) {
                        game_state.counter.value = 32;
                        game_state.active = false;
                    }
                } else {
                    game_state.counter.value -= 2;
                    if (game_state.counter.value < 2) {
                        game_state.counter.value = 2;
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
                    game_state.counter.value += 5;
                    if (game_state.counter.value > 32) {
                        game_state.active = false;
                        game_state.counter.value = 0;
                        idx = save_manager.progress.index;
                        int no = 0;
                        run(idx, no, false);
                    }
                }
                break;
            }
            case 45: {
                // wait for the impact animation
                if (sprite_manager.advancePose(stage_controller.unitTable.cursor,
                        game_state.focusActor.actorSlot.stats)) {
                    game_state.focusActor.actorSlot.active = false;
                    idx = save_manager.progress.index;
                    int no = 0;
                    run(idx, no, false);
                }
                break;
            }
            case 49: {
                if (!game_state.inputLock) {
                    idx = save_manager.progress.index;
                    int no = 0;
                    run(idx, no, false);
                    opcode_dispatcher.executeOpcode(player_controller.player.height,
                                      player_controller.player.animator, 1);
                }
                break;
            }
            case 52: {
                LevelState pe = (LevelState) player_controller.player.owner;
                if (pe.endPoint.type > 0) {
                    battle_screen.battleState.flashing = true;
                    int color = screen_painter.toRgb565(0, 0, 0);
                    battle_screen.queueFade(color);
                    if (sprite_manager.advancePose(battle_screen.battleState.targets[6], pe.endPoint)) {
                        battle_screen.battleState.flashing = false;
                        pe.endPoint.type = -1;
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
                ActorState ap = (ActorState) game_state.focusActor.owner;
                if (ap.done) {
                    game_state.focusActor.isVisible = false;
                    idx = save_manager.progress.index;
                    int no = 0;
                    run(idx, no, false);
                    game_state.counter.value = 0;
                    game_state.mode = 1;
                }
                break;
            }
            case 56: {
                // flash black, then white, then wait until the frame count passes 35
                switch (battle_screen.battleState.frame) {
                    case 0: {
                        int c = screen_painter.toRgb565(0, 0, 0);
                        battle_screen.queueFade(c);
                        break;
                    }
                    case 1: {
                        int c = screen_painter.toRgb565(255, 255, 255);
                        battle_screen.queueFade(c);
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
                    stage_controller.canAttackAhead(game_state.focusActor);
                }
                boolean reached = StageController.inRange(game_state.focusActor, game_state.focusActor.targetColumn);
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
                if (game_state.counter.value < 32) {
                    game_state.counter.value++;
                } else {
                    battle_screen.battleState.frame = 0;
                    idx = save_manager.progress.index;
                    int no = 0;
                    run(idx, no, false);
                }
                break;
            }
            case 59: {
                if (game_state.counter.value < 32) {
                    game_state.counter.value++;
                } else {
                    game_state.counter.value = 0;
                    idx = save_manager.progress.index;
                    run(idx, 0, false);
                }
                break;
            }
            case 60: {
                // wait until the whole text has been shown
                String str = game_state.message;
                if (game_state.counter.value >= str.length()) {
                    game_state.counter.value = 0;
                    idx = save_manager.progress.index;
                    int no = 0;
                    run(idx, no, false);
                }
                break;
            }
            case 61: {
                if (game_state.active) {
                    game_state.counter.value++;
                    if (game_state.counter.value > 32) {
                        game_state.counter.value = 32;
                    }
                } else {
                    game_state.counter.value--;
                    if (game_state.counter.value < 0) {
                        game_state.counter.value = 0;
                        idx = save_manager.progress.index;
                        int no = -1;
                        run(idx, no, false);
                        achievement_manager.onEvent(49, 1);
                        save_manager.saveLevel();
                    }
                }
                break;
            }
            default:
                // Outside modes 32 and 33, and when not paused, update the player.
                if (!game_state.paused && save_manager.progress.stage != 32 && save_manager.progress.stage != 33) {
                    stage_controller.canAttackAhead(player_controller.player);
                }
                break;
        }
        return keep_running_tick;
    }

    // Runs commands headless until one of opcodes 28, 49, 39 or 44 is reached, or the script ends.
    public final void runUntilPause() {
        while (game_state.opcode != 28 && game_state.opcode != 49
                && game_state.opcode != 39 && game_state.opcode != 44 && game_state.opcode != 0) {
            run(save_manager.progress.index, 0, true);
        }
    }
}
