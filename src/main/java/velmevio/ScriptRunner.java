/*
 * Runs compiled event scripts that stage scenes: camera moves, dialog text, unit placement, timed
 * waits and battle setup. loadScript parses a binary resource into a linked list of commands plus
 * a table of label positions. run starts at a label and executes commands until one has to wait
 * for something, such as a camera move, a timer, an animation or shown text, or until the script
 * ends. tick is called once per frame to poll that wait and call run again to resume. The waiting
 * command's opcode and its progress (counter, timer, message, mode, active) live in the shared
 * GameState. Label calls use a return stack, and if/else blocks use a flag stack keyed by block
 * ids.
 */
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
    private MapController map_controller;
    private BattleScreen battle_screen;
    private SkillEffects skill_effects;
    private ShotConfigurator shot_configurator;
    /**
     * Commands in file order. A command's index in this list is the address that pc, label_addrs
     * and return_stack hold.
     */
    private ListNode commands_head = new ListNode();
    /**
     * Byte offset into the script buffer while parsing. loadScript resets it and readCommand
     * advances it past each record.
     */
    private int pos;
    private String script_name;
    /**
     * Index of the current command. advance increments pc before reading, so a pc set to a label's
     * address makes execution begin at the command after the label.
     */
    private int pc;
    private int label_count;
    private int command_count;
    /**
     * Parallel tables: label_ids[i] is the first argument of a label command and label_addrs[i] is
     * that command's index. A script must hold no more than 256 labels to fit.
     */
    private int[] label_addrs = new int[256];
    private int[] label_ids = new int[256];
    /**
     * Resume addresses pushed by jumpToLabel. return_sp is the top index, and -1 marks the stack
     * empty.
     */
    private int[] return_stack = new int[256];
    /**
     * Condition values of open if blocks, with flag_sp as the top index. flag_slots holds the 128
     * flags that opcodes 6, 7 and 11 set and opcode 1 tests.
     */
    private int[] flag_stack = new int[256];
    private int return_sp;
    private int flag_sp;
    private int[] flag_slots = new int[128];
    /**
     * Keeps the loop in run going. Any waiting command clears it, and so does the end of the
     * script.
     */
    private boolean running;
    // Set when a command pauses the script, so the next run() resumes at pc.
    private boolean skip_next;
    /**
     * Copies of the arguments stored by opcodes 22 (argcountA, argsA) and 23 (argsB).
     */
    private int argcountA;
    private int[] argsA;
    private int[] argsB;
    /**
     * Flag slot id that opcode 11 searches for among opcode 12 markers.
     */
    private int jump_label;

    public ScriptRunner() {
        // Subsystem fields stay null until bindSubsystems copies them from this shared state.
        this.game_state = GameState.instance;
    }

    /**
     * Must run after GameState has created its subsystems and before loadScript or run, since both
     * dereference these fields.
     */
    public final void bindSubsystems() {
        this.resource_loader = this.game_state.loader;
        this.save_manager = this.game_state.saveManager;
        this.map_controller = this.game_state.mapController;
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

    /**
     * Returns 0 on success and -1 when the entry is missing or its header does not match. The
     * buffer holds a 2-byte little-endian end offset, then a 9-byte header string, then command
     * records up to that end offset.
     */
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
        // Bytes 0 and 1 hold the end offset that readCommand checks, so the header spans offsets 2
        // to 10 and the first command record begins at 11.
        pos = 2;
        String hdr = ResourceLoader.readString(buf, pos, 9);
        pos += 9;
        this.script_name = hdr;
        // On a header mismatch the method returns before label_count and command_count are
        // updated.
        if (hdr.compareTo("HO SCRIPT") != 0) return -1;

        // Parse commands until the end of the buffer; labels (opcode 4)
        // are indexed separately.
        NamedRecord cmd;
        while ((cmd = readCommand(buf)) != null) {
            this.commands_head = ListNode.appendNode(this.commands_head, cmd);
            // The label's address is the index of the label command itself, taken before cmd_count
            // is incremented. advance then steps past it when execution begins.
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

    /**
     * Drops each command's argument array and text, from the last to the first, then empties the
     * list. removeAll returns the new head, which replaces commands_head.
     */
    public final void clearCommands() {
        if (this.commands_head == null) return;
        int n = this.commands_head.size;
        for (int i = n - 1; i >= 0; i--) {
            NamedRecord cmd = (NamedRecord) this.commands_head.getItem(i);
            cmd.args = null;
            cmd.text = null;
        }
        if (this.commands_head != null) {
            this.commands_head = this.commands_head.removeAll();
        }
    }

    // Read one command from buf at pos; returns null at the end of the script
    private NamedRecord readCommand(byte[] buf) {
        // The end offset is re-read from the first two bytes on each call. A record is a 4-byte
        // opcode, a 4-byte argCount, argCount 4-byte ints, a 4-byte text length and that many text
        // bytes. For example, a label with one argument and no text takes 4+4+4+4 = 16 bytes.
        int end = ResourceLoader.readIntLE(buf, 0, 2);
        if (pos >= end) return null;

        NamedRecord cmd = new NamedRecord();
        cmd.opcode = 0;
        cmd.argCount = 0;
        cmd.args = null;
        cmd.text = null;

        cmd.opcode = ResourceLoader.readIntLE(buf, pos, 4); pos += 4;
        cmd.argCount = ResourceLoader.readIntLE(buf, pos, 4); pos += 4;

        int[] argv = null;
        // When argCount is 0 or negative, args stays null and the argument loop does not run.
        if (cmd.argCount > 0) {
            cmd.args = new int[cmd.argCount];
            argv = cmd.args;
        }
        for (int i = 0; i < cmd.argCount; i++) {
            int v = ResourceLoader.readIntLE(buf, pos, 4);
            pos += 4;
            argv[i] = v;
        }
        int text_len = ResourceLoader.readIntLE(buf, pos, 4);
        pos += 4;
        if (text_len > 0) {
            String s = ResourceLoader.readString(buf, pos, text_len);
            pos += text_len;
            cmd.text = s;
        } else {
            cmd.text = null;
        }
        return cmd;
    }

    /**
     * Linear search over the first label_count entries. With duplicate ids the first one wins.
     * Returns -1 when there is no match.
     */
    private int findLabel(int id) {
        for (int i = 0; i < label_count; i++) {
            if (label_ids[i] == id) return label_addrs[i];
        }
        return -1;
    }

    /**
     * Moves pc to the next command, passing over opcode 10 entries. With follow_jumps it carries
     * out calls (8), script end (9) and returns (5). With follow_jumps false those opcodes come
     * back as ordinary commands, so the block-skipping loops in run can step over them. A false
     * result means the script has ended, and the return stack is then cleared.
     */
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
            // After a successful jump, pc is the label command's index. run executes that label as
            // a no-op through its default case, then continues after it.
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
            // The popped address already points past the call, so run executes the command found
            // there next instead of skipping it.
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
            // A return with an empty stack ends the script, as opcode 9 does.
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
        // The pre-increment puts the first address in slot 0 when return_sp is -1. The depth check
        // above keeps the index inside the 256-entry array. For example, a call at pc 7 to a label
        // at 20 stores 8 and sets pc to 20.
        return_stack[++return_sp] = pc + 1;
        pc = addr;
        return true;
    }

    /**
     * These accessors read the command at pc, so pc must be a valid index in the list.
     */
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
        return cmd.argCount;
    }

    /**
     * entry_index selects the label whose id is entry_index + 1. For example, scriptIndex 0 starts
     * at label 1. headless_mode skips the visual effects of some commands. When the previous call
     * paused on a waiting command, skip_next makes this call resume from pc instead of seeking the
     * label again.
     */
    public final void run(int entry_index, int init_pc, boolean headless_mode) {
        boolean skip_start;
        if (skip_next) {
            skip_start = true;
            skip_next = false;
        } else {
            skip_start = false;
        }
        if (skip_start == false) {
            int idx = entry_index + 1;
            // A fresh start clears the return stack. When the label is missing, the method returns
            // without running anything.
            this.return_sp = -1;
            int addr = findLabel(idx);
            boolean ok;
            if (addr == -1) ok = false;
            else { this.pc = addr; ok = true; }
            if (ok == false) return;
        }

        this.running = true;
        while (running) {
            boolean ok = this.advance(true);
            // At the script's end, opcode 0 tells tick and runUntilPause that nothing is waiting.
            // The incremented scriptIndex makes the next fresh run enter the following label.
            if (!ok) {
                this.game_state.opcode = 0;
                this.running = false;
                save_manager.progress.scriptIndex++;
                continue;
            }

            // This tests the opcode of the previously executed command, because game_state.opcode
            // is only updated a few lines below. dialogOpen is true unless that command was 28, 49
            // or 54, or there was none.
            if (this.game_state.opcode != 28 && this.game_state.opcode != 49
                    && this.game_state.opcode != 54 && this.game_state.opcode != 0) {
                this.game_state.dialogOpen = true;
            } else {
                this.game_state.dialogOpen = false;
            }

            int opc = currentOpcode();
            int[] p = currentArgs();
            this.game_state.opcode = opc;

            // Commands that end with continue move straight on to the next command. Waiting
            // commands set running false and skip_next true, and game_state.opcode keeps their
            // opcode so tick knows what to poll.
            switch (opc) {
                case 1: {
                    // if: push the flag; when it is clear, skip to the matching else marker
                    int slot = p[0]; int block_id = p[1];
                    // The flag is copied so that opcode 2 can invert it. block_id pairs the
                    // markers, so markers of nested blocks with other ids are passed over.
                    flag_stack[++flag_sp] = flag_slots[slot];
                    if (flag_stack[flag_sp] != 0) {
                        continue;
                    }
                    int op; int[] args;
                    // The matching else marker is consumed here rather than executed, so the flag
                    // stays clear and the else body runs. For example, with slot 5 clear and block
                    // 3, commands are skipped up to the opcode 2 whose argument is 3. With no
                    // matching marker, the skip reaches the script's end and stops run.
                    do {
                        if (advance(false) == false) {
                            running = false;
                            break;
                        }
                        op = currentOpcode();
                        args = currentArgs();
                    } while (op != 2 || block_id != args[0]);
                    continue;
                }
                case 2: {
                    // else: invert the flag; when it is now clear, skip to the matching end marker
                    int block_id = p[0];
                    int idx = flag_sp;
                    // Executing this marker means the if body ran. Inverting the true flag gives
                    // 0, so the else body is skipped up to the end marker with the same block id.
                    flag_stack[idx] = flag_stack[idx] == 0 ? 1 : 0;
                    if (flag_stack[flag_sp] != 0) {
                        continue;
                    }
                    int op; int[] args;
                    do {
                        if (advance(false) == false) {
                            running = false;
                            break;
                        }
                        op = currentOpcode();
                        args = currentArgs();
                    } while (op != 3 || block_id != args[0]);
                    // The loop passes over the end marker instead of executing it, so the pop is
                    // done here.
                    flag_sp--;
                    continue;
                }
                // Ends a block whose body ran to this point: either the else body, or an if body
                // with no else.
                case 3: {
                    flag_sp--;
                    continue;
                }
                // Flag slots index the 128-entry array directly, so p[0] must be in the range 0 to
                // 127.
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
                        if (advance(false) == false) { running = false; break; }
                        int next_op = currentOpcode(); int[] next_args = currentArgs();
                        if (next_op == 12 && next_args[0] == jump_label) break;
                    }
                    continue;
                }
                case 12: {
                    // the flag is read, but nothing depends on it
                    if (flag_slots[p[0]] == 0) {
                    }
                    continue;
                }
                // Pops the flag stack in the same way as the end marker, opcode 3.
                case 13: {
                    flag_sp--;
                    continue;
                }
                case 20:
                case 50: {
                    // tick never resumes after opcodes 20 and 50, so the text stays until run is
                    // called from outside this class.
                    game_state.message = currentCommand().text;
                    running = false;
                    skip_next = true;
                    continue;
                }
                // Pauses with no state change. tick does no work for this opcode.
                case 21: {
                    running = false;
                    skip_next = true;
                    continue;
                }
                case 22: {
                    // argsA has exactly argCount entries. When argCount is 0, p is null, but the
                    // loop does not run.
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
                    // Tile coordinates are scaled to pixels. For example, p = (3, 4) with 16-pixel
                    // tiles targets (48, 64). tick then moves the map toward that point with step
                    // 32 and resumes once moveToward reports arrival.
                    this.map_controller.setFocusTarget(p[0] * map_controller.map.tileWidth,
                            p[1] * map_controller.map.tileHeight);
                    running = false;
                    skip_next = true;
                    continue;
                }
                case 25: {
                    // Starts a transition with the text. tick queues a fade each frame and caps
                    // the frame at 4, but never resumes this opcode itself.
                    game_state.transitionStep = 5;
                    game_state.mode = 0;
                    game_state.message = currentCommand().text;
                    running = false;
                    game_state.counter.value = 0;
                    game_state.active = true;
                    skip_next = true;
                    continue;
                }
                case 26: {
                    // The unit found here becomes focusActor, the actor used by later commands
                    // such as 32, 38, 42, 45, 55 and 57. The named unit must exist when the game
                    // is not paused, since its fields are read.
                    game_state.focusActor = stage_controller.findUnitByName(currentCommand().text);
                    if (game_state.paused == false) {
                        // Units of types 31 and 32 get a camera target 115 pixels higher than
                        // their position.
                        boolean adj = game_state.focusActor.type == 32
                                || game_state.focusActor.type == 31;
                        if (adj) {
                            map_controller.setTarget(game_state.focusActor.position.x,
                                    game_state.focusActor.position.y - 115);
                        } else {
                            map_controller.setTarget(game_state.focusActor.position.x,
                                    game_state.focusActor.position.y);
                        }
                    }
                    continue;
                }
                case 27: {
                    // Outside headless mode, a zero duration continues without waiting. Otherwise
                    // the duration is stored, and tick resumes once checkTimer reports that it has
                    // passed. In headless mode the script still pauses, but no timer is set.
                    if (headless_mode == false) {
                        if (p[0] == 0) {
                            continue;
                        }
                        GameState.log(game_state.soundName);
                        game_state.timer = p[0];
                    }
                    running = false;
                    skip_next = true;
                    continue;
                }
                case 28: {
                    // The value is a combatant count. tick resumes once countCombatants() is at or
                    // below it. Since 28 is excluded from dialogOpen, the player keeps control
                    // while waiting.
                    game_state.counter.value = p[0];
                    running = false;
                    skip_next = true;
                    continue;
                }
                case 29: {
                    game_state.counter.value = p[0];
                    text_panel = game_state.getTextPanel();
                    text_panel.loadTipPanel();
                    // The byte cast wraps values above 127. For example, 200 is passed as -56. The
                    // text panel is borrowed only for the length of the load.
                    battle_screen.prepareBattle((byte) game_state.counter.value, 0);
                    game_state.releaseTextPanel();
                    running = false;
                    skip_next = true;
                    continue;
                }
                case 30: {
                    int idx = p[0];
                    if (headless_mode == false) {
                        BoxedInt ai = new BoxedInt(idx);
                        // Sends event 12 with the index to focusActor. tick then waits until the
                        // unit's pose animation finishes.
                        shot_configurator.sendEvent(null, game_state.focusActor, 12, ai);
                    }
                    running = false;
                    skip_next = true;
                    continue;
                }
                case 31: {
                    // Sets the same kind of pixel target as opcode 24, but continues at once
                    // without waiting for the camera.
                    map_controller.setTarget(p[0] * map_controller.map.tileWidth,
                            p[1] * map_controller.map.tileHeight);
                    continue;
                }
                case 32: {
                    int column = p[0];
                    // Headless mode places the actor at the column directly, keeping its row.
                    // Otherwise event 3 starts a walk, and tick waits for inRange, sends event 4
                    // and resumes.
                    if (headless_mode) {
                        stage_controller.placeUnit(game_state.focusActor, column, game_state.focusActor.cell.y);
                    } else {
                        BoxedInt ai = new BoxedInt(column);
                        shot_configurator.sendEvent(null, game_state.focusActor, 3, ai);
                    }
                    running = false;
                    skip_next = true;
                    continue;
                }
                case 33: {
                    // Starts a pulse from 2. tick raises the counter by 2 up to 32, then lowers it
                    // back to 2 before resuming, about 32 ticks in all.
                    game_state.active = true;
                    game_state.counter.value = 2;
                    running = false;
                    skip_next = true;
                    continue;
                }
                case 34: {
                    // set_paused(true) on player entity
                    LevelState hero_state = (LevelState) player_controller.player.data;
                    hero_state.paused = true;
                    continue;
                }
                case 35: {
                    // Clears the pause flag that opcode 34 sets on the player's LevelState.
                    LevelState hero_state = (LevelState) player_controller.player.data;
                    hero_state.paused = false;
                    continue;
                }
                case 36: {
                    // Locks input and sends event 6 to the named unit, continuing without a wait.
                    // Opcode 49 later waits for inputLock to clear.
                    game_state.inputLock = true;
                    Character tgt = stage_controller.findUnitByName(currentCommand().text);
                    shot_configurator.sendEvent(null, tgt, 6, null);
                    continue;
                }
                case 37: {
                    // tick counts this down by one per frame and resumes at zero or below.
                    game_state.timer = p[0];
                    running = false;
                    skip_next = true;
                    continue;
                }
                case 38: {
                    // Argument 0 faces right and any other value faces left. Opcodes 40 and 42 use
                    // the same rule.
                    if (p[0] == 0) game_state.focusActor.facingRight = true;
                    else game_state.focusActor.facingRight = false;
                    continue;
                }
                case 39: {
                    // While active, tick adds 5 per frame and resumes once the counter passes 32.
                    // From 0 that takes 7 ticks, reaching 35.
                    game_state.counter.value = 0;
                    game_state.active = true;
                    running = false;
                    skip_next = true;
                    // A mode of -1 starts transition step 5 with mode 0. Any other mode becomes 3.
                    if (game_state.mode == -1) {
                        game_state.transitionStep = 5;
                        game_state.mode = 0;
                    } else {
                        game_state.mode = 3;
                    }
                    continue;
                }
                case 40: {
                    // alias "少年魔王" -> "卡迪" before name lookup.
                    String name = currentCommand().text;
                    if (name.compareTo("\u5c11\u5e74\u9b54\u738b") == 0) {
                        name = "\u5361\u8fea";
                    }
                    int found = -1;
                    // The unit type is found by an exact name match among the first 76 types. When
                    // none matches, found stays -1 and is still passed to createUnit.
                    for (int k = 0; k < 76; k++) {
                        if (name.compareTo(stage_controller.unitTypes[k].name) == 0) {
                            found = k; break;
                        }
                    }
                    Character c = stage_controller.createUnit(found, p[0], p[1]);
                    int[] pp = currentArgs();
                    if (c != null) {
                        // Argument 2 gives the facing, where 0 means right. Units that createUnit
                        // does not return are skipped.
                        if (pp[2] == 0) c.facingRight = true;
                        else c.facingRight = false;
                    }
                    continue;
                }
                case 41: {
                    // remove a unit by name
                    String name = this.currentCommand().text;
                    Character found = this.stage_controller.findUnitByName(name);
                    // Names with no matching unit are ignored.
                    if (found != null) found.alive = false;
                    continue;
                }
                case 42: {
                    // place the current actor
                    stage_controller.placeUnit(game_state.focusActor, p[0], p[1]);
                    // The facing argument is optional. With fewer than three arguments the actor
                    // faces left.
                    boolean facing_right = (p.length > 2 && p[2] == 0);
                    game_state.focusActor.facingRight = facing_right;
                    // Motion is cleared so the actor stands still at its new cell.
                    game_state.focusActor.motion.moving = false;
                    game_state.focusActor.motion.x = 0;
                    game_state.focusActor.motion.y = 0;
                    game_state.focusActor.motion.locked = false;
                    if (game_state.paused == false) {
                        map_controller.setTarget(game_state.focusActor.position.x,
                                game_state.focusActor.position.y);
                    }
                    continue;
                }
                case 43: {
                    map_controller.spawnScriptUnits();
                    continue;
                }
                case 44: {
                    // Stage 38 resets the hero; any other stage only sets the battle phase.
                    if (save_manager.progress.stage != 38) {
                        // Any stage other than 38 switches the battle to mode 2 and records the
                        // end time.
                        battle_screen.battleState.mode = 2;
                        battle_screen.battleState.endTime = game_state_manager.getTime();
                        continue;
                    }
                    // Stage 38 restarts the hero at stage 0 with 300 health and MP, three starting
                    // skills and 4 skill points. The text panel is borrowed until the end of this
                    // case.
                    text_panel = game_state.getTextPanel();
                    text_panel.loadTipPanel();
                    text_panel.drawTipPanel();
                    battle_screen.battleState.startTime = game_state_manager.getTime();
                    save_manager.progress.stage = 0;
                    LevelState hero_state = (LevelState) player_controller.player.data;
                    player_controller.player.maxHealth = 300;
                    player_controller.player.health = 300;
                    hero_state.maxMp = 300;
                    hero_state.mp = 300;
                    sound_manager.channels[0].priority = 0;
                    sound_manager.channels[0].active = false;
                    battle_screen.applyMoveSpeed(save_manager.settings.speedLevel);
                    // reset skill levels then grant the default skill table
                    for (int i = 0; i < 30; i++) (hero_state).skillLevels[i] = 0;
                    (hero_state).skillLevels[0] = 1;  (hero_state).skillSlots[0][0] = 0;  (hero_state).skillSlots[0][1] = -1; (hero_state).skillSlots[0][2] = -1;
                    (hero_state).skillLevels[10] = 1; (hero_state).skillSlots[1][0] = 10; (hero_state).skillSlots[1][1] = -1; (hero_state).skillSlots[1][2] = -1;
                    (hero_state).skillLevels[20] = 1; (hero_state).skillSlots[2][0] = 20; (hero_state).skillSlots[2][1] = -1; (hero_state).skillSlots[2][2] = -1;
                    (hero_state).skillPoints = 4;
                    hero_state = (LevelState) player_controller.player.data; hero_state.dashWindow.type = -1;
                    // All 14 props are deactivated and skill flags cleared before the skills are
                    // reloaded.
                    for (int i = 0; i < 14; i++) hero_state.props[i].active = false;
                    skill_effects.clearFlags(player_controller.player);
                    battle_screen.release();
                    player_controller.loadSkills();
                    text_panel.drawTipPanel();
                    // The three hand sprites are always reloaded. Effect sprites load only for
                    // filled skill slots, where -1 marks an empty slot.
                    for (int i = 0; i < 3; i++) sprite_manager.loadSprite("hero", i, player_controller.handSprites[i]);
                    for (int i = 0; i < 3; i++) {
                        for (int j = 0; j < 3; j++) {
                            hero_state = (LevelState) player_controller.player.data;
                            if ((hero_state).skillSlots[i][j] >= 0) sprite_manager.loadSprite("heroskill", hero_state.skillSlots[i][j], player_controller.effectSprites[hero_state.skillSlots[i][j]]);
                        }
                    }
                    player_controller.setWeapon(0);
                    hero_state = (LevelState) player_controller.player.data; hero_state.endPoint.type = -1;
                    // clear the flash flag and the 16 menu flags
                    battle_screen.battleState.flashing = false;
                    hero_state.shotTimer = 0;
                    for (int i = 0; i < 16; i++) game_state.keyStates[i] = false;
                    // The reset progress and level are saved before the backgrounds and a stage-0
                    // battle are prepared.
                    save_manager.saveProgress();
                    save_manager.saveLevel();
                    map_controller.loadBackgrounds();
                    battle_screen.prepareBattle(0, 0);
                    game_state.releaseTextPanel();
                    continue;
                }
                case 45: {
                    // show an emoticon over the actor
                    if (headless_mode == false) {
                        // In headless mode no emoticon is shown, but the script still pauses. tick
                        // resumes after the emoticon animation ends and hides the emoticon.
                        emoticon_controller.showEmoticon(game_state.focusActor, (byte) p[0]);
                    }
                    running = false;
                    skip_next = true;
                    continue;
                }
                // Opcodes 46 and 47 set the pause flag that keeps the camera from following units.
                // Opcode 48 sets the input lock that opcode 49 waits on.
                case 46: { this.game_state.paused = true; continue; }
                case 47: { this.game_state.paused = false; continue; }
                case 48: { this.game_state.inputLock = true; continue; }
                // tick resumes this wait once inputLock is false, then puts the player's state
                // machine into state 1.
                case 49: { running = false; skip_next = true; continue; }
                case 51: {
                    // Opcode 51 silences sound channel 0 in the same way as the stage 38 reset.
                    sound_manager.channels[0].priority = 0;
                    sound_manager.channels[0].active = false;
                    continue;
                }
                case 52: {
                    // choice key
                    if (headless_mode == false) {
                        // Choice values 0, 1 and 2 each send one fixed key code to the player, and
                        // any other value sends none. tick then plays the hero's end-point
                        // animation with a black fade when one is set, or resumes on the next
                        // tick.
                        switch (p[0]) {
                            case 0: player_controller.handleKey(42); break;
                            case 1: player_controller.handleKey(48); break;
                            case 2: player_controller.handleKey(35); break;
                            default: break;
                        }
                    }
                    running = false;
                    skip_next = true;
                    continue;
                }
                case 54: {
                    GameState.log(game_state.soundName);
                    // Same setup as opcode 37, but tick does no work for opcode 54, so it resumes
                    // only when run is called from outside this class.
                    game_state.timer = p[0];
                    running = false;
                    skip_next = true;
                    continue;
                }
                case 55: {
                    // Puts focusActor's state machine into state 9. tick waits until the actor's
                    // ActorState reports done, then removes the actor, resumes and sets mode 1.
                    opcode_dispatcher.changeState(game_state.focusActor.machine, game_state.focusActor.stateCell, 9);
                    running = false;
                    skip_next = true;
                    continue;
                }
                case 56: {
                    // tick flashes black at frame 0 and white at frame 1, then resumes once the
                    // frame count passes 35.
                    game_state.mode = 0;
                    game_state.message = currentCommand().text;
                    running = false;
                    skip_next = true;
                    continue;
                }
                case 57: {
                    int column = p[0];
                    // Same as opcode 32, except that tick sends no arrival event and returns false
                    // on the tick the actor arrives.
                    if (headless_mode) {
                        stage_controller.placeUnit(game_state.focusActor, p[0], game_state.focusActor.cell.y);
                    } else {
                        BoxedInt ai = new BoxedInt(column);
                        shot_configurator.sendEvent(null, game_state.focusActor, 3, ai);
                    }
                    running = false;
                    skip_next = true;
                    continue;
                }
                // tick raises the counter by one per frame from its current value to 32, then
                // resets the battle frame and resumes.
                case 58: { running = false; skip_next = true; continue; }
                case 59: {
                    // tick counts from 0 to 32 one step per frame, then resets the counter and
                    // resumes after 33 ticks.
                    game_state.counter.value = 0;
                    running = false;
                    skip_next = true;
                    continue;
                }
                case 60: {
                    GameState me = game_state;
                    // The counter is compared with the text length in tick, so the script resumes
                    // once counter.value reaches the message length. This command needs text,
                    // since tick reads the message's length.
                    me.counter.value = 0;
                    me.message = currentCommand().text;
                    running = false;
                    skip_next = true;
                    continue;
                }
                case 61: {
                    // While active, tick raises the counter to 32 and holds it there. Once active
                    // is false, it counts down, and when the counter drops below 0 it resumes,
                    // sends achievement event 49 and saves the level.
                    game_state.active = true;
                    game_state.counter.value = 0;
                    game_state.message = currentCommand().text;
                    running = false;
                    skip_next = true;
                    continue;
                }
                case 62: {
                    // Switches the battle to mode 4 and loads its dialog texts without pausing the
                    // script.
                    battle_screen.battleState.mode = 4;
                    game_state.active = true;
                    game_state.counter.value = 0;
                    game_state.mode = 0;
                    battle_screen.loadDialogTexts();
                    continue;
                }
                // Label commands (opcode 4) and any unknown opcodes do nothing.
                default: {
                    continue;
                }
            }
        }
    }

    // Advances the command the script is waiting on by one frame.
    public final boolean tick() {
        // Returns false only for opcode 56 on every tick, and for opcode 57 on the tick its actor
        // arrives. All other cases return true.
        boolean keep_running_tick = true;
        int idx = 0;
        if (game_state.opcode != 28 && game_state.opcode != 49
                && game_state.opcode != 54 && game_state.opcode != 0) {
            game_state.dialogOpen = true;
        } else {
            game_state.dialogOpen = false;
        }
        // Each case polls the condition its opcode waits on and calls run with the current
        // scriptIndex to resume. Because skip_next is set, run continues from pc instead of
        // seeking the label again.
        switch (game_state.opcode) {
            case 20:
            case 21:
            case 22:
            case 23:
            case 29:
            case 31:
            case 46:
            case 47:
            // These opcodes get no per-frame work and are never resumed here.
            case 54: break;
            case 24: {
                if (map_controller.moveToward(map_controller.map.focusTargetX,
                        map_controller.map.focusTargetY, 32)) {
                    run(save_manager.progress.scriptIndex, 0, false);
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
                    idx = save_manager.progress.scriptIndex;
                    run(idx, 0, false);
                }
                keep_running_tick = true;
                break;
            }
            case 28: {
                // For example, with a stored count of 2, the script resumes once two or fewer
                // combatants remain, after the screen buffers are cleared.
                if (stage_controller.countCombatants() <= game_state.counter.value) {
                    screen_painter.buffer = null;
                    game_state.pixelBuffer = null;
                    screen_painter.clearBlack();
                    game_state.counter.value = 0;
                    idx = save_manager.progress.scriptIndex;
                    run(idx, 0, false);
                    // This runs after run returns, so the player's state changes only once the
                    // script has paused again or ended.
                    opcode_dispatcher.changeState(player_controller.player.machine,
                                        player_controller.player.stateCell, 1);
                }
                // the player fights meanwhile: the view follows the hero as when no script runs
                if (!game_state.paused && save_manager.progress.stage != 32 && save_manager.progress.stage != 33) {
                    // This camera follow runs on every tick while opcode 28 waits, including the
                    // tick on which the script resumes.
                    stage_controller.panCameraTo(player_controller.player);
                }
                break;
            }
            case 30: {
                // advancePose uses the focus actor's sprite set for its type and reports when the
                // pose animation has finished.
                if (sprite_manager.advancePose(stage_controller.unitTable.spriteSets[game_state.focusActor.type],
                        game_state.focusActor.animation)) {
                    idx = save_manager.progress.scriptIndex;
                    run(idx, 0, false);
                }
                break;
            }
            case 32: {
                // wait until the actor reaches its destination
                if (!game_state.paused) {
                    stage_controller.panCameraTo(game_state.focusActor);
                }
                // When the actor reaches its target column, event 4 is sent to it before the
                // script resumes.
                boolean reached = StageController.inRange(game_state.focusActor, game_state.focusActor.targetColumn);
                if (reached) {
                    shot_configurator.sendEvent(null, game_state.focusActor, 4, null);
                    idx = save_manager.progress.scriptIndex;
                    run(idx, 0, false);
                }
                keep_running_tick = true;
                break;
            }
            case 33: {
                // counter rises to 32, then falls back to 2
                if (game_state.active) {
                    // Because of the clamp, the counter reaches 32 and flips active off on the
                    // 16th tick. The downward leg likewise resumes on its 16th tick.
                    game_state.counter.value += 2;
                    if (game_state.counter.value > 32) {
                        game_state.counter.value = 32;
                        game_state.active = false;
                    }
                } else {
                    game_state.counter.value -= 2;
                    if (game_state.counter.value < 2) {
                        game_state.counter.value = 2;
                        idx = save_manager.progress.scriptIndex;
                        run(idx, -1, false);
                    }
                }
                break;
            }
            case 37: {
                // wait for the timer to run out
                game_state.timer--;
                // The timer is decremented before the check, so a timer of 3 resumes on the third
                // tick.
                if (game_state.timer <= 0) {
                    idx = save_manager.progress.scriptIndex;
                    run(idx, 0, false);
                }
                break;
            }
            case 39: {
                if (game_state.active) {
                    // Counting up by 5 from 0 passes 32 on the 7th tick. The counter then resets
                    // to 0 and the script resumes.
                    game_state.counter.value += 5;
                    if (game_state.counter.value > 32) {
                        game_state.active = false;
                        game_state.counter.value = 0;
                        idx = save_manager.progress.scriptIndex;
                        run(idx, 0, false);
                    }
                }
                break;
            }
            case 45: {
                // wait for the emoticon animation
                if (sprite_manager.advancePose(stage_controller.unitTable.emoticonSprite,
                        game_state.focusActor.emoticon.animation)) {
                    game_state.focusActor.emoticon.active = false;
                    idx = save_manager.progress.scriptIndex;
                    run(idx, 0, false);
                }
                break;
            }
            case 49: {
                if (!game_state.inputLock) {
                    idx = save_manager.progress.scriptIndex;
                    run(idx, 0, false);
                    opcode_dispatcher.changeState(player_controller.player.machine,
                                      player_controller.player.stateCell, 1);
                }
                break;
            }
            case 52: {
                LevelState hero_state = (LevelState) player_controller.player.data;
                // An endPoint type above 0 means an end-point animation is pending. It plays with
                // the battle flashing until advancePose reports that it is done, and is then
                // cleared to -1.
                if (hero_state.endPoint.type > 0) {
                    battle_screen.battleState.flashing = true;
                    // The black fade colour is converted to RGB565 form before it is queued.
                    int color = screen_painter.toRgb565(0, 0, 0);
                    battle_screen.queueFade(color);
                    if (sprite_manager.advancePose(battle_screen.battleState.targets[6], hero_state.endPoint)) {
                        battle_screen.battleState.flashing = false;
                        hero_state.endPoint.type = -1;
                        idx = save_manager.progress.scriptIndex;
                        run(idx, 0, false);
                    }
                } else {
                    idx = save_manager.progress.scriptIndex;
                    run(idx, 0, false);
                }
                break;
            }
            case 55: {
                ActorState actor_state = (ActorState) game_state.focusActor.data;
                if (actor_state.done) {
                    game_state.focusActor.alive = false;
                    idx = save_manager.progress.scriptIndex;
                    run(idx, 0, false);
                    game_state.counter.value = 0;
                    game_state.mode = 1;
                }
                break;
            }
            case 56: {
                // flash black, then white, then wait until the frame count passes 35
                switch (battle_screen.battleState.frame) {
                    // Only frames 0 and 1 queue a fade. Later frames just count until the frame
                    // count passes 35.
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
                // When the count passes 35 it resets to 0 so that the next opcode 56 starts with
                // the black flash again.
                battle_screen.battleState.frame++;
                if (battle_screen.battleState.frame > 35) {
                    battle_screen.battleState.frame = 0;
                    idx = save_manager.progress.scriptIndex;
                    run(idx, 0, false);
                }
                keep_running_tick = false;
                break;
            }
            case 57: {
                if (game_state.paused == false) {
                    stage_controller.panCameraTo(game_state.focusActor);
                }
                boolean reached = StageController.inRange(game_state.focusActor, game_state.focusActor.targetColumn);
                if (reached) {
                    // On the arrival tick, false is returned after the script resumes. No arrival
                    // event is sent, unlike opcode 32.
                    keep_running_tick = false;
                    idx = save_manager.progress.scriptIndex;
                    run(idx, 0, false);
                } else {
                    keep_running_tick = true;
                }
                break;
            }
            case 58: {
                // Counts up one per tick from whatever value the counter held, so the length of
                // the wait depends on the earlier commands.
                if (game_state.counter.value < 32) {
                    game_state.counter.value++;
                } else {
                    battle_screen.battleState.frame = 0;
                    idx = save_manager.progress.scriptIndex;
                    run(idx, 0, false);
                }
                break;
            }
            case 59: {
                if (game_state.counter.value < 32) {
                    game_state.counter.value++;
                } else {
                    game_state.counter.value = 0;
                    idx = save_manager.progress.scriptIndex;
                    run(idx, 0, false);
                }
                break;
            }
            case 60: {
                // wait until the whole text has been shown
                String str = game_state.message;
                // The message must not be null here. The comparison is made against the counter's
                // current value on each tick.
                if (game_state.counter.value >= str.length()) {
                    game_state.counter.value = 0;
                    idx = save_manager.progress.scriptIndex;
                    run(idx, 0, false);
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
                    // The countdown starts only after active is turned off outside this class.
                    game_state.counter.value--;
                    if (game_state.counter.value < 0) {
                        game_state.counter.value = 0;
                        idx = save_manager.progress.scriptIndex;
                        run(idx, -1, false);
                        // The achievement event and the level save happen once, on the tick the
                        // fade-out finishes.
                        achievement_manager.onEvent(49, 1);
                        save_manager.saveLevel();
                    }
                }
                break;
            }
            default:
                // Outside stages 32 and 33, and when not paused, the view follows the player.
                if (!game_state.paused && save_manager.progress.stage != 32 && save_manager.progress.stage != 33) {
                    stage_controller.panCameraTo(player_controller.player);
                }
                break;
        }
        return keep_running_tick;
    }

    // Runs commands headless until one of opcodes 28, 49, 39 or 44 is reached, or the script ends.
    public final void runUntilPause() {
        // Each call resumes from the last pause and, in headless mode, runs to the next command
        // that waits, which skips the waits on camera moves, emoticons and walking. The loop
        // checks only the opcode of the command run paused on. When game_state.opcode is already
        // 0, nothing runs.
        while (game_state.opcode != 28 && game_state.opcode != 49
                && game_state.opcode != 39 && game_state.opcode != 44 && game_state.opcode != 0) {
            run(save_manager.progress.scriptIndex, 0, true);
        }
    }
}
