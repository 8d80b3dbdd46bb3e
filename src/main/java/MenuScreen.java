/*
 * Runs the front-end screens: logo, intro, title, the table-driven menus, message pages,
 * high-score tables, the customise list, level and language choice, and the phone search list.
 * update() prepares each gameState by resetting the shared scroll fields and filling itemLabels or
 * a message page. tick() reads keys, moves the shared selection and sets GameUtil.nextState.
 * render() draws from the same static fields. Message pages go through showMessage, handleInput
 * and drawTextPage, and every chosen action ends in handleAction. run() works on its own thread
 * for states 31, 32 and 36, and results come back through Cleanup.taskStatus, appendItem and
 * nextState.
 */
import javax.microedition.lcdui.Graphics;

/**
 * It implements Runnable so that tick can start run on a new Thread on the first frame of states
 * 31, 32 and 36, and the blocking Cleanup calls stay off the frame loop.
 */
public final class MenuScreen extends GameUtil implements Runnable {
    /**
     * This is true while a page built by showMessage is shown. update clears it on every call, so
     * tick sends keys to handleInput, and render calls drawTextPage, only until the next update.
     */
    private static boolean listActive = false;
    /**
     * Height of the title band drawn by drawTitle: the font 1 line height plus 8 pixels. Lists,
     * tables and text pages leave this much space at the top.
     */
    private static int headerHeight = getFontLineHeight(1) + 8;

    // { { string id, action }, ... } per menu; an action > 0 goes to handleAction, an action < -50 cycles the
    // save setting named by menu (-50 - action) through that menu's labels, any other action opens menu -action
    private static int[][][] menuTree = {{
                                             {17, -3},
                                             {35, 18},
                                             {29, 39},
                                             {18, -7},
                                             {19, -1},
                                             {20, -52},
                                             {8, 14}
                                         }, {
                                             {36, 7},
                                             {27, 8},
                                             {23, 10},
                                             {24, 11}
                                         }, {
                                             {21, 0},
                                             {22, 0}
                                         }, {
                                             {37, 0},
                                             {38, getDemoGameLimit() >= 6 ? 107 : 41},
                                             {63, getDemoGameLimit() >= 6 ? -6 : 41}
                                         }, {
                                             {25, 40},
                                             {39, 15}
                                         }, {
                                             {40, 45},
                                             {41, 45},
                                             {42, 45}
                                         }, {
                                             {65, 31},
                                             {64, 32}
                                         }, {
                                             {37, 17},
                                             {38, 16}
                                         }
                                     };
    /**
     * menuIndex picks the menu in menuTree that state 4 shows. menuEntry is its highlighted row,
     * and it persists across states so the menu comes back on the same row. update resets
     * menuEntry to 0 if the menu has become shorter.
     */
    public static int menuIndex;
    public static int menuEntry;
    /**
     * Holds the rows of whichever list is on screen. It is refilled by rebuildItems, showMessage
     * (null, or the two choices), showOptions, showLanguages, the customise setup and appendItem.
     * pollSelection wraps the selection by its length.
     */
    public static String[] itemLabels;

    /**
     * Guards the in-place edits to the shared menuTree in state 4. Running them twice would remove
     * or prepend entries a second time.
     */
    private static boolean initialized = false;
    /**
     * Heading drawn by drawTitle. It is used for menu titles in state 4 and for message pages.
     */
    private static String title;
    /**
     * Lines of the current message, already wrapped by wrapText to contentWidth.
     */
    private static String[] textLines;
    /**
     * Only updateScroll changes it after a reset: each call halves it toward zero and snaps it to
     * 0 once its size is 1 or less.
     */
    private static int scrollVelocity;
    /**
     * scrollOffset is the pixel offset used for drawing. scrollTarget is where it is heading.
     * updateScroll moves the offset halfway to the target on each call, and the draw routines
     * clamp and snap the target.
     */
    public static int scrollOffset;
    private static int scrollBase;
    public static int scrollTarget;
    /**
     * Actions passed to handleAction when the left or right choice of a message page is taken.
     * showMessage swaps them when it swaps the keys.
     */
    private static int leftAction;
    private static int rightAction;
    /**
     * Highlighted row of the current list, or -1 for none. From -1, the first up, down or select
     * press only sets it to 0. In state 36, run passes it to Cleanup.join as the chosen device
     * row.
     */
    public static int selectedItem;
    /**
     * True while the state 32 search is running. List navigation is blocked until the search
     * reports status 6 or is cancelled.
     */
    private static boolean awaitingTask;
    /**
     * run increments it once per task and keeps its own number. handleAction 106 and the end of a
     * search also increment it, so a task started earlier no longer matches and its exception is
     * ignored.
     */
    private static int taskCounter;

    /**
     * Resets the shared scroll and message state and the frame rate, then builds the screen for
     * the current gameState. The if-chain sets up message pages, and the switch covers the
     * remaining screens.
     */
    public final void update() {
        Application.targetFps = 120;
        listActive = false;
        textLines = null;
        scrollVelocity = 0;
        scrollBase = 0;
        scrollOffset = 0;
        scrollTarget = 0;

        if (gameState == 3) {
            // Left key 16 triggers action 103 and right key 15 triggers action 102. Because both
            // keys 15 and 16 are present, showMessage may show them as a two-row list instead.
            showMessageById(43, 90, 16, 103, 15, 102);
        }

        if (gameState == 14) {
            showMessageById(8, 92, 16, 4, 15, 13);
        }

        if (gameState == 10) {
            // The "<num>" placeholder in string 83 becomes the MIDlet-Version application
            // property, or "1.1.5" when that property is absent.
            String str = getString(83);
            String appVersion;
            if ((appVersion = Application.instance.getAppProperty("MIDlet-Version")) == null) {
                appVersion = "1.1.5";
            }
            str = replaceAll(str, "<num>", appVersion);
            showMessage(getString(23), str, 10, 4, -1, -1);
        }

        if (gameState == 11) {
            showMessageById(24, 84, 10, 4, -1, -1);
        }

        if (gameState == 7) {
            showMessageById(36, 74, 10, 4, -1, -1);
        }

        if (gameState == 8) {
            showMessageById(27, 77, 10, 4, -1, -1);
        }

        if (gameState == 15) {
            showMessageById(39, 93, 16, 4, 15, 104);
        }

        if (gameState == 45) {
            showMessageById(37, 75, 10, 40, -1, -1);
        }

        if (gameState == 22) {
            showMessageById(44, 96, 10, 4, -1, -1);
        }

        if (gameState == 18) {
            showMessageById(35, 73, 16, 4, 15, 108);
        }

        if (gameState == 42) {
            showMessageById(69, 106, 16, 4, 15, 109);
        }

        if (gameState == 41) {
            showMessageById(71, 107, 10, 42, -1, -1);
        }

        if (gameState == 43) {
            // Starts from string 108. Each demo limit property that is present adds a line in
            // which "<>" is replaced by the property value, and string 111 always ends the text.
            // The left action is 106 when HudRenderer.gameMode is at least 1, and 4 otherwise.
            String str = getString(108);
            if (Application.instance.getAppProperty("Glu-Demo-Game-Limit") != null) {
                str = str + "\n" + replaceAll(getString(109), "<>", Application.instance.getAppProperty("Glu-Demo-Game-Limit"));
            }
            if (Application.instance.getAppProperty("Glu-Demo-Time-Limit") != null) {
                str = str + "\n" + replaceAll(getString(110), "<>", Application.instance.getAppProperty("Glu-Demo-Time-Limit"));
            }
            str = str + "\n" + getString(111);
            showMessage(getString(68), str, 16, HudRenderer.gameMode >= 1 ? 106 : 4, 15, 5);
        }

        if (gameState == 36) {
            // The left key is hidden, so the only choice is right key 11 with action 106, which
            // closes Cleanup and returns to state 4.
            showMessageById(95, 98, -1, -1, 11, 106);
        }

        if (gameState == 31) {
            showMessageById(95, 99, -1, -1, 11, 106);
        }

        if (gameState == 34) {
            showMessageById(63, 101, 10, 106, -1, -1);
        }

        if (gameState == 33) {
            showMessageById(44, 104, 10, 106, -1, -1);
        }

        if (gameState == 35) {
            showMessageById(44, 104, 10, 106, -1, -1);
        }

        if (gameState == 38) {
            showMessageById(44, 102, 10, 106, -1, -1);
        }

        switch (GameUtil.gameState) {
        case 0:
            // show logo
            Application.targetFps = 10;
            setSoftKeys(-1, -1);
            break;

        case 1:
            // show intro animation
            Application.targetFps = 20;
            playMusic(1);
            setSoftKeys(-1, -1);
            break;

        case 2:
            // show title screen
            Application.targetFps = 10;
            playMusic(0);
            setSoftKeys(14, 8);
            break;

        case 4:
            // show main menu
            if (!initialized) {
                initialized = true;

                // Removes the row labelled 63 from menu 3. Its action is -6 or 41, depending on
                // the demo game limit.
                if (!MenuScreen.hasBluetooth()) {
                    removeBluetoothEntry(63, 3);
                }

                if (isDemoMode()) {
                    menuTree[0][0][0] = 70;
                    int index = 0;
                    int column = 0;
                    int action = 42;
                    int textId = 69;
                    // With index 0, this only inserts when the first entry is not already {69,
                    // 42}. The first label has just been set to 70, so the check always passes
                    // and the new entry is always prepended, once per initialization guarded by
                    // initialized.
                    if (index >= menuTree[0].length || menuTree[0][0][0] != textId || menuTree[0][0][1] != action) {
                        // Builds a copy one entry longer, with the entries after index shifted
                        // down by one. With index 0, the first arraycopy copies nothing.
                        int entries[][] = new int[menuTree[0].length + 1][];
                        System.arraycopy(menuTree[0], 0, entries, 0, index);
                        System.arraycopy(menuTree[0], index, entries, index + 1, entries.length - index - 1);
                        entries[index] = new int[]{
                            textId, action
                        };
                        menuTree[0] = entries;
                    }
                }

                // Removes the {35, 18} row from the main menu unless the upsell-enabled property
                // is exactly "true" and the upsell URL property exists. compareTo also rejects
                // other spellings such as "TRUE".
                if (Application.instance.getAppProperty("Glu-Upsell-Enabled") == null || Application.instance.getAppProperty("Glu-Upsell-Enabled").compareTo("true") != 0 || Application.instance.getAppProperty("Glu-Upsell-URL") == null) {
                    removeUpsellEntry(35, 18, 0);
                }
            }

            // Row 0 of menu 3 (label 37) opens menu 5 when saveData[5] is 0, and menu 4 otherwise.
            // handleAction 104 relies on this by zeroing saveData[5] before opening menu 5.
            menuTree[3][0][1] = saveData[5] == 0 ? -5 : -4;
            // menuEntry can be out of range when a different or shortened menu is entered.
            if (menuEntry >= menuTree[menuIndex].length) {
                menuEntry = 0;
            }
            MenuScreen.selectedItem = -1;
            rebuildItems();
            break;

        case 16:
        case 17:
            // show high score table
            MenuScreen.scrollOffset = 0;
            MenuScreen.scrollTarget = 0;
            setSoftKeys(10, -1);
            break;

        case 32:
            // show the list of phones found
            MenuScreen.scrollOffset = 0;
            MenuScreen.scrollTarget = 0;
            MenuScreen.selectedItem = 0;
            // The list starts empty, and run fills it through appendItem while awaitingTask keeps
            // navigation off. Setting taskStatus to 0 makes tick wait for the search thread to
            // report.
            itemLabels = new String[0];
            awaitingTask = true;
            Cleanup.taskStatus = 0;
            setSoftKeys(-1, 11);
            break;

        case 39:
            // show the customise list
            MenuScreen.scrollOffset = 0;
            MenuScreen.scrollTarget = 0;
            MenuScreen.selectedItem = 0;
            // Each of the four rows edits one digit of save int 1 in tick case 39.
            itemLabels = (new String[] {
                getString(30), getString(31), getString(32), getString(33)
            });
            setSoftKeys(9, 7);
            break;

        case 40:
            showOptions();
            break;

        case 44:
            // show language options menu
            showLanguages();
            break;

        default:
            break;
        }
    }

    @Override
	public final void tick() {
        // handle input while a message page is shown
        if (listActive) {
            // The page's input runs before the state switch, so an action chosen here can already
            // have set nextState.
            handleInput();
        }

        switch (GameUtil.gameState) {
        case 0:
            // leave the logo on select or after three seconds
            if (GameUtil.pressedKey != 8 && frameTimestamp < 3 * Application.targetFps) {
                break;
            }
            // The order runs intro (1), then logo (0), then title (2), then main menu (4), with
            // each screen able to be skipped with key 8.
            GameUtil.nextState = 2;
            break;

        case 1:
            // leave the intro on select or after three seconds
            if (GameUtil.pressedKey == 8 || frameTimestamp >= 3 * Application.targetFps) {
                GameUtil.nextState = 0;
            }
            break;

        case 2:
            // leave the title screen on select or after three seconds
            if (GameUtil.pressedKey == 8 || frameTimestamp >= 3 * Application.targetFps) {
                GameUtil.nextState = 4;
                break;
            }

            // Key -7 on the title screen goes to state 13. This is the same state openUrl enters
            // after a successful platformRequest.
            if (GameUtil.pressedKey == -7) {
                GameUtil.nextState = 13;
            }
            break;

        case 4:
            // main menu
            selectedItem = menuEntry;

            if (pollSelection() >= 0) {
                menuEntry = selectedItem;
                // The sign of the row's action decides how it is handled, following the table
                // layout described above menuTree.
                if ((menuTree[menuIndex][menuEntry][1]) > 0) {
                    handleAction(menuTree[menuIndex][menuEntry][1]);
                } else if ((menuTree[menuIndex][menuEntry][1]) < -50) {
                    // Example: the main-menu row {20, -52} gives group 2. menuTree[2][0][1] is 0,
                    // so saveData[0] toggles through the 2 rows of menu 2, and the label becomes
                    // string 21 or 22. The same index 0 is what triggers stopMidi.
                    int group = -50 - (menuTree[menuIndex][menuEntry][1]);
                    saveData[menuTree[group][0][1]] = (byte) ((1 + saveData[menuTree[group][0][1]]) % menuTree[group].length);
                    itemLabels[menuEntry] = getString(menuTree[group][(int) saveData[menuTree[group][0][1]]][0]);
                    if (menuTree[group][0][1] == 0) {
                        stopMidi();
                    }
                } else {
                    // Example: the row {17, -3} opens menu 3 and highlights its first row.
                    menuIndex = -menuTree[menuIndex][menuEntry][1];
                    menuEntry = 0;
                    rebuildItems();
                }
            } else {
                menuEntry = selectedItem;
            }

            if (GameUtil.pressedKey == -7) {
                // On the main menu, back highlights the last row and opens state 14, a message
                // page whose right key 15 has action 13.
                if (menuIndex == 0) {
                    menuEntry = menuTree[0].length - 1;
                    GameUtil.nextState = 14;
                } else {
                    // go back to the entry that opened this menu
                    int target = -menuIndex;
                    int row = 0;
                    int col = 0;

                    while (row < menuTree.length && col < menuTree[row].length && menuTree[row][col][1] != target) {
                        if (++col >= menuTree[row].length) {
                            row++;
                            col = 0;
                        }
                    }

                    if (row < menuTree.length && col < menuTree[row].length) {
                        menuIndex = row;
                        menuEntry = col;
                        rebuildItems();
                    }
                }
            }

            // Clears the highlight when leaving, so the next list starts unselected.
            if (nextState >= 0) {
                selectedItem = -1;
            }

            // Right key 8 is shown on the main menu, and right key 7 inside submenus, matching the
            // back behaviour above.
            setSoftKeys(menuEntry >= 0 ? 9 : -1, menuIndex == 0 ? 8 : 7);
            break;

        case 16:
        case 17:
            // high scores: scroll or leave
            updateScroll();

            // Input from heldKey takes precedence. pressedKey is used only when heldKey is 0.
            switch (GameUtil.heldKey == 0 ? GameUtil.pressedKey : GameUtil.heldKey) {
            case 1:
                // scroll up
                if (scrollTarget > 0) {
                    // Steps by progressBarHeight, the visible height last stored by a list or text
                    // drawing routine. render clamps scrollTarget to the table range, so stepping
                    // down past the end is undone when the table is drawn.
                    scrollTarget -= progressBarHeight;
                }
                break;

            case 6:
                // scroll down
                scrollTarget += progressBarHeight;
                break;

            case 8:
                // leave
                selectedItem = -1;
                GameUtil.nextState = 4;
                break;
            }
            break;

        case 31:
        case 36:
            // start the loading task on the first frame
            if (frameTimestamp == 1) {
                new Thread(this).start();
            }
            break;

        case 32:
            if (frameTimestamp == 1) {
                new Thread(this).start();
            }
            // Status 2 leads to state 38 and status 1 leads to state 4. Status 6 ends the wait: an
            // empty list goes to state 34, and otherwise the soft keys are refreshed.
            if (Cleanup.taskStatus == 2) {
                GameUtil.nextState = 38;
            } else if (Cleanup.taskStatus == 1) {
                GameUtil.nextState = 4;
            } else if (awaitingTask && Cleanup.taskStatus == 6) {
                // This makes the search task's number stale, so an exception it throws later no
                // longer switches to state 33.
                taskCounter++;
                awaitingTask = false;

                if (itemLabels.length <= 0) {
                    GameUtil.nextState = 34;
                } else {
                    setSoftKeys(selectedItem < 0 ? -1 : 9, 7);
                }
            }

            // A transition already decided this frame skips the key handling below.
            if (GameUtil.nextState >= 0) {
                break;
            }

            if (awaitingTask) {
                if (GameUtil.pressedKey == -7) {
                    // While waiting, only back is handled. It cancels the search and then behaves
                    // as if the search had ended.
                    Cleanup.cancelSearch();
                    awaitingTask = false;

                    if (itemLabels.length <= 0) {
                        GameUtil.nextState = 34;
                    } else {
                        setSoftKeys(selectedItem < 0 ? -1 : 9, 7);
                    }
                }
                break;
            }

            if (pollSelection() >= 0) {
                // Choosing a found phone enters state 36, whose thread joins the row in
                // selectedItem.
                GameUtil.nextState = 36;
            }

            if (GameUtil.pressedKey == -7) {
                // Back always calls Cleanup.closeAll, but returns to the menu only when at least
                // one phone was listed.
                Cleanup.closeAll();
                if (itemLabels.length > 0) {
                    GameUtil.nextState = 4;
                }
            }

            setSoftKeys(selectedItem < 0 ? -1 : 9, 7);
            break;

        case 39:
            // navigate or change the selected setting
            boolean flag = pollSelection() >= 0;
            if (flag) {
                // each entry is one mixed-radix digit of save int 1
                int saved = readSaveInt(1);
                int multiplier = 1;
                for (int digit = 0; digit < selectedItem; digit++) {
                    multiplier *= layoutOffsets[digit];
                }

                int divider = layoutOffsets[selectedItem];
                // The step is +1 unless pressedKey is 2, in which case adding divider - 1 steps
                // back by one modulo the base.
                int next = (saved / multiplier % divider + (GameUtil.pressedKey != 2 ? 1 : divider - 1)) % divider;
                writeSaveInt(saved % multiplier + next * multiplier + (saved - (saved % (multiplier * divider))), 1);
            }
            if (GameUtil.pressedKey == -7) {
                GameUtil.nextState = 4;
                // Each change is written with writeSaveInt at once, but saveRecord is called only
                // when leaving with back.
                saveRecord();
            }
            setSoftKeys(selectedItem < 0 ? -1 : 9, 7);
            break;

        case 40:
            // selectedItem was set to saveData[5] by showOptions, and this state does not move it.
            // So the level started in mode 0 is that saved value.
            if (GameUtil.pressedKey == 8) {
                HudRenderer.gameMode = 0;
                GameUtil.nextState = 5;
                HudRenderer.level = selectedItem;
                if (isDemoMode()) {
                    // In demo mode the game goes first to state 43 (the demo limits page) when
                    // getDemoGameLimit() is at least saveData[5], and to state 41 otherwise.
                    if (getDemoGameLimit() >= saveData[5]) {
                        GameUtil.nextState = 43;
                    } else {
                        GameUtil.nextState = 41;
                    }
                }
            }

            if (GameUtil.pressedKey == -7) {
                menuIndex = 0;
                menuEntry = 0;
                GameUtil.nextState = 4;
            }

            if (GameUtil.nextState >= 0) {
                // Restores the rate that showOptions lowered to at most 20.
                Application.targetFps = 120;
            }
            break;

        case 44:
            // language options menu
            if (pollSelection() >= 0) {
                // Row 0 keeps the strings already loaded. Any other row calls loadStrings with its
                // index before going to SOUND_STATE.
                menuEntry = selectedItem;
                if (selectedItem == 0) {
                    menuEntry = 0;
                } else {
                    loadStrings(selectedItem);
                    menuEntry = 0;
                }
                GameUtil.nextState = SOUND_STATE;
            }
            // Only a select key is offered, so this list cannot be left with back.
            setSoftKeys(selectedItem < 0 ? -1 : 9, -1);
            break;
        }
    }

    @Override
	public final void render(javax.microedition.lcdui.Graphics g) {
        // draw the message page when one is shown
        if (listActive) {
            // The page is drawn first, so a state that also draws here paints over it.
            drawTextPage(g);
        }

        switch (GameUtil.gameState) {
        case 0:
            // show logo
            g.setColor(0xffffff);
            g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
            // Image 71 is centred horizontally and placed at half of softKeyY, the area above the
            // soft key bar.
            drawImage(g, 71, GameUtil.screenWidth / 2, GameUtil.softKeyY / 2, 3);
            break;

        case 1:
            // show intro
            g.setColor(0x000000);
            g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);

            // The slide lasts 2 * targetFps frames, which is 40 at the 20 fps set in update.
            int duration = 2 * Application.targetFps;
            int x = (GameUtil.screenWidth - getImageWidth(72)) / 2;
            int y = 0;

            if (frameTimestamp < duration) {
                // slide in from the right while bouncing
                x += (GameUtil.screenWidth - x) * (duration - frameTimestamp) / duration;
                // The bounce is the absolute value of sin scaled by a third of the free height and
                // shifted down by 8 bits. y is negated so the image rises above its rest line, and
                // it is 0 once the slide ends.
                y = -(Math.abs(sin(frameTimestamp * 804 * 3 / duration)) * (GameUtil.softKeyY - getImageHeight(72)) / 3 >> 8);
            }

            if (frameTimestamp <= duration) {
                // The clip width comes from byte 0 of resource 7 during the slide, and from byte 1
                // for up to targetFps/5 more frames (at least 1). After that no clip is set here.
                g.setClip(x, 0, getResource(7)[0] & 0xff, GameUtil.screenHeight);
            } else if (frameTimestamp <= duration + Math.max(1, Application.targetFps / 5)) {
                g.setClip(x, 0, getResource(7)[1] & 0xff, GameUtil.screenHeight);
            }

            drawImage(g, 72, x, GameUtil.softKeyY / 2 + y, 6);
            break;

        case 2:
            // show title screen
            drawImage(g, 63, (GameUtil.screenWidth / 2), 0, 17);
            // Image 64 + menuEntry is drawn when it is loaded, and image 64 is drawn otherwise.
            duration = 64 + menuEntry;
            if (getImage(duration) == null) {
                duration = 64;
            }
            drawImage(g, duration, (GameUtil.screenWidth - getImageWidth(63)) / 2, 0, 20);
            if (isDemoMode()) {
                g.setColor(0xFF0000);
                drawString(g, getString(68), (GameUtil.screenWidth / 2), GameUtil.softKeyY - 1, 33, 1);
            }
            break;

        case 4:
            // show main menu
            drawList(g, title, itemLabels, menuEntry);
            break;

        case 16:
        case 17:
            // show high score
            drawHeader(g);

            int delta = getFontLineHeight(1) + 1;
            if (GameUtil.gameState == 17) {
                delta = Math.max(delta, getImageHeight(92) + 1);
            }

            int tableHeight = delta * 5;
            boolean scroll = false;
            // Five rows plus the header and a 12-pixel margin must fit in softKeyY. Otherwise the
            // table is cut to whole rows and scrolls. The scroll target is clamped to 0 to 5 *
            // delta - tableHeight.
            if (headerHeight + tableHeight + 12 > GameUtil.softKeyY) {
                scroll = true;
                tableHeight = delta * ((GameUtil.softKeyY - headerHeight - 12) / delta);
                scrollTarget = Math.min(scrollTarget, delta * 5 - tableHeight);
                scrollTarget = Math.max(0, scrollTarget);
            } else {
                scrollTarget = scrollOffset = 0;
            }

            // The table is wide enough for "300000" plus two widths of image 92, and never
            // narrower than half the screen.
            int tableWidth = Math.max(GameUtil.screenWidth / 2, stringWidth("300000", 1) + getImageWidth(92) * 2);
            int tableX = (GameUtil.screenWidth - tableWidth) / 2;

            drawTitle(g, getString(18));

            // Centres the table vertically between the header and softKeyY.
            int tableY = (GameUtil.softKeyY - tableHeight + headerHeight) / 2;

            drawFrame(g, tableX, tableY, tableWidth, tableHeight);

            if (scroll) {
                drawScrollBar(g, GameUtil.screenWidth, tableY, tableHeight, scrollOffset, tableHeight, delta * 5);
                g.setClip(tableX, tableY, tableWidth, tableHeight);
            }

            int offsetY = tableY - scrollOffset;
            // State 16 reads scores from save ints at 11 + 4i, and state 17 from 31 + 4i. State 17
            // also draws image 92 + saveData[51 + i] to the left of each score and moves the score
            // column right by half of twice the image width.
            int offset = GameUtil.gameState == 16 ? 11 : 31;
            int scaledImageWidth = GameUtil.gameState == 16 ? 0 : getImageWidth(92) << 1;
            int offsetX = (GameUtil.screenWidth + scaledImageWidth) / 2;

            for (int i = 0; i < 5; i++) {
                if (i == selectedItem) {
                    g.setColor(0xffff00);
                } else {
                    g.setColor(0xffffff);
                }

                String s = "-----";
                // A score of 0 or less shows the dashes, and no image is drawn for that row.
                if (readSaveInt(offset + (i << 2)) > 0) {
                    s = "" + readSaveInt(offset + (i << 2));
                    if (GameUtil.gameState == 17) {
                        drawImage(g, 92 + saveData[i + 51], (GameUtil.screenWidth - tableWidth + scaledImageWidth) / 2, offsetY + (delta - 1) / 2, 3);
                    }
                }

                drawString(g, s, offsetX, offsetY + (delta - 1) / 2, 3, 1);
                offsetY += delta;
            }
            break;

        case 32:
            // show the phones found
            drawList(g, getString(66), itemLabels, selectedItem);

            if (awaitingTask) {
                // A band across the middle of the list shows string 100 while the search runs.
                String message = getString(100);

                g.setColor(borderColor);
                int fontHeight = getFontLineHeight(0);
                int barHeight = fontHeight + 2;
                int textY = (GameUtil.softKeyY - barHeight) / 2 - 1;

                g.fillRect(0, textY, GameUtil.screenWidth, barHeight);
                g.setColor(0xffffff);
                g.fillRect(0, textY - 1, GameUtil.screenWidth, 1);
                g.fillRect(0, textY + barHeight, GameUtil.screenWidth, 1);

                // The x position is measured with three dots so the text stays put while the dot
                // count changes.
                int textX = (GameUtil.screenWidth - stringWidth(message + "...", 0)) / 2;

                // The dot count cycles every 20 frames: frames 0 to 19 show one dot, 20 to 39 two,
                // 40 to 59 three, then it repeats.
                if (frameTimestamp / 20 % 3 == 0) {
                    message += '.';
                }

                if (frameTimestamp / 20 % 3 == 1) {
                    message += "..";
                }

                if (frameTimestamp / 20 % 3 == 2) {
                    message += "...";
                }

                drawString(g, message, textX, textY + 1, 20, 0);
            }

            g.setColor(0x000000);
            break;

        case 39:
            // show the customise list with the player preview
            drawHeader(g);

            drawTitle(g, getString(29));
            // Rows are 1.5 font 1 lines high. When they overflow, the target is clamped to the
            // list, then kept so the selected row is fully visible, then snapped to a row boundary
            // in the same way as drawList.
            delta = getFontLineHeight(1) * 3 / 2;
            scroll = false;
            tableHeight = delta * (itemLabels.length);
            int itemDelta = (delta - getFontLineHeight(1)) / 2;

            if (headerHeight + tableHeight > GameUtil.softKeyY) {
                scroll = true;
                tableHeight = delta * ((GameUtil.softKeyY - headerHeight) / delta);
                scrollTarget = Math.max(scrollTarget, 0);
                scrollTarget = Math.min(scrollTarget, delta * itemLabels.length - tableHeight);

                if (selectedItem >= 0) {
                    scrollTarget = Math.min(scrollTarget, delta * selectedItem);
                    scrollTarget = Math.max(scrollTarget, delta * (selectedItem + 1) - tableHeight);
                }

                scrollTarget += delta / 2 - (scrollTarget + delta / 2) % delta;
            } else {
                scrollTarget = scrollOffset = 0;
            }

            // The preview sits at the left, bottom-aligned to softKeyY. drawPlayer also receives
            // save int 1 with the packed customisation digits and the centre point of the selected
            // row.
            tableX = HudRenderer.previewWidth() / 2;
            int hudY = (GameUtil.softKeyY - HudRenderer.previewHeight());

            tableY = (GameUtil.softKeyY - tableHeight + headerHeight) / 2;
            int itemWidth = delta * selectedItem - scrollOffset + delta / 2;
            offsetX = GameUtil.screenWidth / 2;

            HudRenderer.drawPlayer(g, tableX, hudY, readSaveInt(1), offsetX, tableY + itemWidth, -1);

            if (scroll) {
                drawScrollBar(g, GameUtil.screenWidth, tableY, tableHeight, scrollOffset, tableHeight, itemLabels.length * delta);
                g.setClip(0, tableY, GameUtil.screenWidth, tableHeight);
            }

            int row = Math.max(0, scrollOffset / delta);

            offsetY = tableY + row * delta - scrollOffset;
            // Stored so the high-score screens step by the visible height of the last list drawn.
            progressBarHeight = tableHeight;

            for (; offsetY < tableY + tableHeight && row < itemLabels.length; row++) {
                if (row == selectedItem) {
                    g.setColor(0xffff00);
                } else {
                    g.setColor(0xffffff);
                }

                drawString(g, itemLabels[row], offsetX, offsetY + itemDelta, 17, 1);
                offsetY += delta;
            }
            break;

        case 40:
            // Image 80 is aligned to the bottom of the screen. The marker positions are (x, y)
            // pairs from short array 8, with y measured from the image top.
            offsetX = (GameUtil.screenWidth - getImageWidth(80)) / 2;
            offsetY = GameUtil.screenHeight - getImageHeight(80);
            drawImage(g, 80, offsetX, offsetY, 20);

            int positions[] = loadShortArray(8);
            int i = selectedItem * 2;

            int labelX = positions[i];
            int labelY = positions[i + 1] + offsetY;
            int spare = 0;

            // put the label below the marker, or above it when it would leave the screen
            if ((labelY += getImageHeight(263) / 2) > GameUtil.softKeyY - getFontLineHeight(1)) {
                labelY = positions[i + 1] + offsetY - getImageHeight(263) / 2 - getFontLineHeight(1);
            }

            if (i / 2 == selectedItem) {
                g.setColor(0xffff00);
            } else if (i / 2 <= saveData[5]) {
                g.setColor(0xffffff);
            } else {
                g.setColor(0xaaaaaa);
            }

            // The label is centred on the marker, then clamped to stay between x = 1 and one pixel
            // short of the right edge.
            labelX -= stringWidth(itemLabels[i / 2], 1) / 2;
            if (labelX < 1) {
                labelX = 1;
            }

            labelX = Math.min(labelX, GameUtil.screenWidth - 1 - stringWidth(itemLabels[i / 2], 1));
            drawString(g, itemLabels[i / 2], labelX, labelY, 20, 1);

            // move the marker from the previous position to the selected one
            delta = 2 * Application.targetFps;
            itemDelta = positions[2 * selectedItem];
            itemWidth = positions[2 * selectedItem + 1] + offsetY;

            if (selectedItem > 0 && frameTimestamp <= delta) {
                itemDelta = (frameTimestamp * positions[2 * selectedItem] + (delta - frameTimestamp) * positions[2 * selectedItem - 2]) / delta;
                itemWidth = (frameTimestamp * positions[2 * selectedItem + 1] + (delta - frameTimestamp) * positions[2 * selectedItem - 1]) / delta + offsetY;
            }

            // playerColour takes the first digit of save int 1, in base layoutOffsets[0], before
            // image 263 is drawn.
            playerColour = readSaveInt(1) % layoutOffsets[0];
            drawImage(g, 263, itemDelta, itemWidth, 3);
            break;

        case 44:
            // show language options menu
            drawList(g, null, itemLabels, selectedItem);
            break;
        }
    }

    /**
     * Draws background image 104 with two bubble columns, each one twentieth of the screen width
     * in from a side edge.
     */
    private static void drawHeader(javax.microedition.lcdui.Graphics g) {
        drawImage(g, 104, 0, 0, 20);
        HudRenderer.drawBubbles(g, GameUtil.screenWidth / 20, GameUtil.screenHeight, 180, 11);
        HudRenderer.drawBubbles(g, GameUtil.screenWidth - GameUtil.screenWidth / 20, GameUtil.screenHeight, 200, 12);
    }

    /**
     * The frame spans y 6 to headerHeight - 6, is as wide as the text but at least half the
     * screen, and is centred. The text is centred vertically in the header band. Nothing is drawn
     * for a null title.
     */
    private static void drawTitle(javax.microedition.lcdui.Graphics g, String s) {
        if (s == null) {
            return;
        }

        int width = Math.max(GameUtil.screenWidth / 2, stringWidth(s, 1));

        drawFrame(g, (GameUtil.screenWidth - width) / 2, 6, width, headerHeight - 12);

        int offsetY = (headerHeight - getFontLineHeight(1)) / 2;
        g.setColor(0xffffff);
        drawString(g, s, GameUtil.screenWidth / 2, offsetY, 17, 1);
    }

    /**
     * Each call halves the remaining distance and snaps once it is 1 or less. Example from 0 to
     * 40: 20, 30, 35, 37, 38, 39, 40. handleInput and pollSelection both call it, so one frame
     * that runs both advances the easing twice.
     */
    private static void updateScroll() {
        if (Math.abs(scrollOffset - scrollTarget) > 1) {
            scrollOffset += (scrollTarget - scrollOffset) / 2;
        } else {
            scrollOffset = scrollTarget;
        }

        if (Math.abs(scrollVelocity) > 1) {
            scrollVelocity += (0 - scrollVelocity) / 2;
        } else {
            scrollVelocity = 0;
        }
    }

    /**
     * Actions 100 to 109 are handled here. Any other value goes first to HudRenderer.handleEvent,
     * and if that declines it becomes the next state number: the row {35, 18} opens state 18, for
     * instance. The result is always true.
     */
    private static boolean handleAction(int action) {
        switch (action) {
        case 100:
            // back to the last main menu entry
            menuIndex = 0;
            menuEntry = menuTree[0].length - 1;
            rebuildItems();
            return true;

        case 102:
        case 103:
            // Action 102 stores 1 and action 103 stores 0 in saveData[0]. That is the same setting
            // the {20, -52} main-menu row cycles, since menuTree[2][0][1] is 0. Both then start
            // the intro.
            saveData[0] = (byte) (action != 102 ? 0 : 1);
            GameUtil.nextState = 1;
            return true;

        case 104:
            // Clearing saveData[5] makes update send menu 3's first row to menu 5, which this
            // opens directly.
            saveData[5] = 0;
            menuIndex = 5;
            menuEntry = 0;
            GameUtil.nextState = 4;
            return true;

        case 105:
            return true;

        case 106:
            // Bumping the counter makes any running task stale, so its failure cannot reach state
            // 33 after the connection has been closed here.
            taskCounter++;
            Cleanup.closeAll();
            GameUtil.nextState = 4;
            return true;

        case 107:
            // Mode 1 always starts at level 6. In demo mode the limits page (state 43) comes
            // first.
            HudRenderer.level = 6;
            HudRenderer.gameMode = 1;
            GameUtil.nextState = isDemoMode() ? 43 : 5;
            return true;

        case 108:
            openUrl("Glu-Upsell-URL");
            return true;

        case 109:
            openUrl("Glu-Demo-URL");
            return true;

        default:
            if (!HudRenderer.handleEvent(action)) {
                GameUtil.nextState = action;
            }
            return true;
        }
    }

    /**
     * Looks up the named application property and passes its value to platformRequest. A true
     * result moves to state 13. Any exception is ignored, and the current screen stays.
     */
    private static void openUrl(String url) {
        try {
            if (Application.instance.platformRequest(Application.instance.getAppProperty(url))) {
                GameUtil.nextState = 13;
            }
        } catch (Exception exception) {
        }
    }

    private static void rebuildItems() {
        // A row that cycles a setting shows the current choice of its group instead of its own
        // label, as tick does after each change.
        itemLabels = new String[menuTree[menuIndex].length];
        for (int i = 0; i < itemLabels.length; i++) {
            if (menuTree[menuIndex][i][1] < -50) {
                int group = -50 - menuTree[menuIndex][i][1];
                itemLabels[i] = getString(menuTree[group][saveData[menuTree[group][0][1]]][0]);
            } else {
                itemLabels[i] = getString(menuTree[menuIndex][i][0]);
            }
        }

        if (menuIndex == 0) {
            title = getString(12);
        } else {
            // the title is the label of the entry that opens this menu
            int row = 0;
            int col = 0;

            // Scans the rows in order, skipping null menus, for the row whose action is
            // -menuIndex. Example: for menu 1 it stops at {19, -1}, and the title is string 19. If
            // nothing matches, the previous title stays.
            while (row < menuTree.length && (menuTree[row] == null || (col < menuTree[row].length && menuTree[row][col][1] != -menuIndex))) {
                col++;
                if (menuTree[row] == null || col >= menuTree[row].length) {
                    row++;
                    col = 0;
                }
            }

            if (row < menuTree.length && col < menuTree[row].length) {
                title = getString(menuTree[row][col][0]);
            }
        }
        setSoftKeys(9, menuIndex == 0 ? 8 : 7);
        // A rebuilt menu always starts unscrolled.
        scrollOffset = 0;
        scrollTarget = 0;
    }

    /**
     * Removes the first entry in the given menu whose label and action both match, by copying into
     * an array one shorter. Nothing changes when there is no match.
     */
    private static void removeUpsellEntry(int msgIndex, int actIndex, int menuIndex) {
        int i;
        for (i = 0; i < menuTree[menuIndex].length; i++) {
            if (menuTree[menuIndex][i][0] == msgIndex && menuTree[menuIndex][i][1] == actIndex) {
                break;
            }
        }

        if (i >= menuTree[menuIndex].length) {
            return;
        }

        int entries[][] = new int[menuTree[menuIndex].length - 1][];
        System.arraycopy(menuTree[menuIndex], 0, entries, 0, i);
        System.arraycopy(menuTree[menuIndex], i + 1, entries, i, entries.length - i);
        menuTree[menuIndex] = entries;
    }

    /**
     * Same removal as removeUpsellEntry, but matching on the label alone.
     */
    private static void removeBluetoothEntry(int msgIndex, int menuIndex) {
        int i;
        for (i = 0; i < menuTree[menuIndex].length; i++) {
            if (menuTree[menuIndex][i][0] == msgIndex) {
                break;
            }
        }

        if (i >= menuTree[menuIndex].length) {
            return;
        }

        int entries[][] = new int[menuTree[menuIndex].length - 1][];
        System.arraycopy(menuTree[menuIndex], 0, entries, 0, i);
        System.arraycopy(menuTree[menuIndex], i + 1, entries, i, entries.length - i);
        menuTree[menuIndex] = entries;
    }

    /**
     * Keys 1, 6 and 8 move up, move down and select. Example with four rows and row 0 selected: up
     * gives (0 + 4 - 1) % 4 = 3. The result is the selected row only when key 8 is pressed with a
     * row highlighted, and -1 in every other case.
     */
    public static int pollSelection() {
        int result = -1;
        switch (GameUtil.pressedKey) {
        case 1:
            // move up (wrap over top)
            if (selectedItem < 0) {
                selectedItem = 0;
                break;
            }
            selectedItem = (selectedItem + itemLabels.length - 1) % itemLabels.length;
            break;

        case 6:
            // move down (wrap over bottom)
            if (selectedItem < 0) {
                selectedItem = 0;
                break;
            }
            selectedItem = (selectedItem + 1) % itemLabels.length;
            break;

        case 8:
            // return entry number when selected
            if (selectedItem < 0) {
                selectedItem = 0;
                break;
            }
            result = selectedItem;
            break;
        }

        updateScroll();

        return result;
    }

    public static void drawList(javax.microedition.lcdui.Graphics g, String heading, String labels[], int selected) {
        if (GameUtil.gameState != 5) {
            drawHeader(g);
        }

        if (heading != null) {
            drawTitle(g, heading);
        }

        // return early when we have no entries
        if (itemLabels.length <= 0) {
            return;
        }

        int delta = getFontLineHeight(1) * 3 / 2;
        int tableHeight = delta * (labels.length);
        boolean scroll = false;

        // Space for the header band is kept only when a heading is drawn.
        int y = heading == null ? 0 : headerHeight;

        if (y + tableHeight > GameUtil.softKeyY) {
            delta = Math.max(getFontLineHeight(1), (GameUtil.softKeyY - y) / labels.length);
            tableHeight = delta * (labels.length);
        }

        if (y + tableHeight > GameUtil.softKeyY) {
            scroll = true;
            tableHeight = delta * ((GameUtil.softKeyY - y) / delta);
            scrollTarget = Math.max(scrollTarget, 0);
            scrollTarget = Math.min(scrollTarget, delta * labels.length - tableHeight);

            if (selected >= 0) {
                // Keeps the selected row fully inside the visible window after clamping to the
                // list range.
                scrollTarget = Math.min(scrollTarget, delta * selected);
                scrollTarget = Math.max(scrollTarget, delta * (selected + 1) - tableHeight);
            }

            // Rounds the target to the nearest multiple of delta. Example with delta 21 and target
            // 30: 30 + 10 - 40 % 21 = 21.
            scrollTarget += delta / 2 - (scrollTarget + delta / 2) % delta;
        } else {
            scrollTarget = scrollOffset = 0;
        }

        int tableY = (GameUtil.softKeyY - tableHeight + y) / 2;

        if (scroll) {
            drawScrollBar(g, GameUtil.screenWidth, tableY, tableHeight, scrollOffset, tableHeight, labels.length * delta);
            g.setClip(0, tableY, GameUtil.screenWidth, tableHeight);
        }

        // render list entries, highlight currently selected entry in list
        int offsetY = Math.max(0, scrollOffset / delta);
        int rowY = tableY + offsetY * delta - scrollOffset;

        progressBarHeight = tableHeight;

        int textOffset = (delta - getFontLineHeight(1)) / 2;

        int listX = GameUtil.screenWidth / 2;
        int textY;
        for (; rowY < tableY + tableHeight && offsetY < labels.length; offsetY++) {
            listX = GameUtil.screenWidth / 2;
            if (offsetY == selected) {
                // The selection colour wins over the green given to the row labelled with string
                // 35.
                g.setColor(0xffff00);
            } else if ((labels[offsetY]) == (getString(35))) {
                g.setColor(0x00ff00);
            } else {
                g.setColor(0xffffff);
            }

            textY = rowY + textOffset;
            drawString(g, labels[offsetY], listX, textY, 17, 1);
            rowY += delta;
        }
    }

    public static String replaceWithNumber(String s, String pattern, int value) {
        // Inserts the decimal form of value wherever pattern occurs.
        return replaceAll(s, pattern, Integer.toString(value));
    }

    public static String replaceAll(String s, String pattern, String replacement) {
        // Replaces the first match on each pass until no match is left. Example: "a<>b<>" with
        // "<>" replaced by "5" becomes "a5b<>", then "a5b5".
        while (s.indexOf(pattern) >= 0) {
            int i = s.indexOf(pattern);
            String result = "";

            if (i > 0) {
                result = s.substring(0, i);
            }

            result = result + replacement;

            if (i + pattern.length() < s.length()) {
                result = result + s.substring(i + pattern.length());
            }

            s = result;
        }

        return s;
    }

    public static void showMessageById(int titleId, int msgId, int key1, int act1, int key2, int act2) {
        showMessage(getString(titleId), getString(msgId), key1, act1, key2, act2);
    }

    /**
     * Sets up a message page. The text is wrapped to contentWidth in font 0, and a key with a
     * negative action is hidden. The page stays active through listActive until the next update.
     */
    public static void showMessage(String heading, String message, int leftKey, int leftAct, int rightKey, int rightAct) {
        title = heading;
        int w = contentWidth();
        textLines = wrapText(message, w, 0);
        scrollOffset = 0;

        leftAction = leftAct;
        rightAction = rightAct;
        itemLabels = null;

        // a key without an action is not shown
        if (leftAct < 0) {
            leftKey = -1;
        }

        if (rightAct < 0) {
            rightKey = -1;
        }

        // with both soft keys, show the two choices as a selectable list below the text when it fits
        if ((leftKey == 15 && rightKey == 16) || (leftKey == 16 && rightKey == 15)) {
            int itemOffset = 2 * getFontLineHeight(1);
            int textOffset = (textLines.length) * (getFontLineHeight(0) + 1);

            if (textOffset + itemOffset <= GameUtil.softKeyY - headerHeight - 12) {
                itemLabels = new String[2];
                itemLabels[0] = getString(leftKey);
                itemLabels[1] = getString(rightKey);
                selectedItem = 0;

                leftKey = 9;
                rightKey = -1;
            } else if (leftKey == 16 && rightKey == 15) {
                leftKey = 15;
                rightKey = 16;
                leftAction = rightAct;
                rightAction = leftAct;
            }
        }

        listActive = true;
        setSoftKeys(leftKey, rightKey);
    }

    /**
     * Draws the framed, wrapped text of the current message page, scrolling it when it is taller
     * than the space, and then draws the optional two-choice list below it.
     */
    public static void drawTextPage(javax.microedition.lcdui.Graphics g) {
        if (GameUtil.gameState != 5) {
            drawHeader(g);
        }

        drawTitle(g, title);

        // draw text window, adjust width and height to fit current display
        int delta = getFontLineHeight(0) + 1;
        int tableHeight = 1 + textLines.length * delta;
        int tableWidth = contentWidth();
        boolean scroll = false;

        // Example: with softKeyY 200, headerHeight 22 and delta 13, 12 lines are visible in a
        // 157-pixel frame. The target is limited to 13 times the number of hidden lines, then
        // snapped to a whole line.
        if (tableHeight > GameUtil.softKeyY - headerHeight - 12) {
            scroll = true;

            int visibleLines = (GameUtil.softKeyY - 1 - headerHeight - 12) / delta;
            tableHeight = 1 + visibleLines * delta;

            if (scrollTarget < 0) {
                scrollTarget = 0;
            }
            scrollTarget = Math.min(scrollTarget, delta * (textLines.length - visibleLines));
            scrollTarget += delta / 2 - (scrollTarget + delta / 2) % delta;
        } else {
            int width = 0;
            for (int line = 0; line < textLines.length; line++) {
                width = Math.max(width, stringWidth(textLines[line], 0));
            }
            // When the text fits, the frame narrows to the widest line plus a tenth of the screen
            // width, capped at contentWidth.
            tableWidth = Math.min(contentWidth(), width + GameUtil.screenWidth / 10);

            scrollTarget = 0;
            scrollOffset = 0;
        }

        // scrollbar & text scroll offset
        int tableHorizontalOffset = 0;
        int tableVerticalOffset = (GameUtil.softKeyY - tableHeight + headerHeight) / 2;

        int itemHeight = 0;

        if (itemLabels != null) {
            // Choice rows are at most 1.5 font 1 lines high and shrink to share the space under
            // the frame. The frame and the rows are then centred together.
            itemHeight = Math.min(getFontLineHeight(1) * 3 / 2, (GameUtil.softKeyY - tableHeight - 12 - headerHeight) / itemLabels.length);
            tableVerticalOffset = (GameUtil.softKeyY - tableHeight + headerHeight - itemLabels.length * itemHeight) / 2;
        }

        // Shifted left by 6 pixels when a scroll bar is shown, matching the 6 that contentWidth
        // leaves out.
        tableHorizontalOffset = (GameUtil.screenWidth - (scroll ? 6 : 0) - tableWidth) / 2;
        drawFrame(g, tableHorizontalOffset, tableVerticalOffset, tableWidth, tableHeight);

        if (scroll) {
            drawScrollBar(g, GameUtil.screenWidth, tableVerticalOffset, tableHeight, scrollOffset, tableHeight, 1 + textLines.length * delta);
            g.setClip(0, tableVerticalOffset, GameUtil.screenWidth, tableHeight);
        }

        // text
        g.setColor(0xffffff);

        int line = Math.max(0, scrollOffset / delta);
        int lineY = tableVerticalOffset - scrollOffset + line * delta;

        while (lineY < tableVerticalOffset + tableHeight && line < textLines.length) {
            drawString(g, textLines[line], (GameUtil.screenWidth - (scroll ? 6 : 0)) / 2, lineY, 17, 0);

            lineY += delta;
            line++;
        }

        // if we have a list to render, do it now
        if (itemLabels != null) {
            // The choices start 6 pixels below the frame, each centred in its own row.
            int itemY = tableVerticalOffset + (tableHeight + 6);
            progressBarHeight = itemLabels.length * itemHeight;

            for (int item = 0; item < itemLabels.length; item++) {
                if (item == selectedItem) {
                    g.setColor(0xffff00);
                } else {
                    g.setColor(0xffffff);
                }

                drawString(g, itemLabels[item], GameUtil.screenWidth / 2, itemY + itemHeight / 2, 3, 1);

                itemY += itemHeight;
            }
        }
    }

    /**
     * With a choice list, selecting row 0 or row 1 runs the matching action. Without one, keys 1
     * and 6 move the target by one page, key 8 runs leftAction and key -7 runs rightAction.
     */
    public static void handleInput() {
        updateScroll();

        if (itemLabels != null) {
            switch (pollSelection()) {
            case 0:
                handleAction(leftAction);
                break;

            case 1:
                handleAction(rightAction);
                break;
            }

            setSoftKeys(selectedItem < 0 ? -1 : 9, -1);
        } else {
            switch (GameUtil.pressedKey) {
            case 1:
                // scroll up one page
                scrollTarget -= ((GameUtil.softKeyY - headerHeight - 12) / (1 + getFontLineHeight(0)) * (1 + getFontLineHeight(0)));
                break;

            case 6:
                // scroll down one page
                scrollTarget += ((GameUtil.softKeyY - headerHeight - 12) / (1 + getFontLineHeight(0)) * (1 + getFontLineHeight(0)));
                break;

            case 8:
                handleAction(leftAction);
                break;

            case -7:
                handleAction(rightAction);
                break;
            }
        }
    }

    private static int contentWidth() {
        // The screen width less 20 pixels. For example, 176 gives 156.
        return GameUtil.screenWidth - 2 - 12 - 6;
    }

    /**
     * Splits s into lines no wider than maxWidth. Each pass takes text up to the next '\n'. If
     * that is too wide, it breaks at the last space that still fits. If no space fits, it breaks
     * after the last '-', '.' or '@' that fits, or else after the last character that fits.
     * Returns null when s is empty.
     */
    public static String[] wrapText(String s, int maxWidth, int font) {
        char sigChars[] = { '-', '.', '@' };
        String[] linebreaks = null;

        int end;
        for (int i = 0; i < s.length(); i = end + 1) {
            end = s.indexOf('\n', i);

            if (end < 0) {
                end = s.length() - 1;
            }

            if (stringWidth(s.substring(i, end + 1), font) > maxWidth) {
                int space;
                // Walks from space to space until the prefix through that space no longer fits, or
                // no spaces are left (-1).
                for (space = i; space >= 0 && stringWidth(s.substring(i, space + 1), font) <= maxWidth; space = s.indexOf(' ', space + 1)) {
                }

                if (space < 0) {
                    end = s.lastIndexOf(' ');
                } else {
                    end = s.lastIndexOf(' ', space - 1);
                }

                // no space to break at: break after the last '-', '.' or '@' that fits (e.g. e-mail addresses)
                if (end <= i) {
                    int sigIndex = -1;
                    // Grows the line one character at a time while the next character still fits,
                    // remembering the position of the last separator seen.
                    for (end = i + 1; stringWidth(s.substring(i, end + 2), font) <= maxWidth; end++) {
                        for (int c = 0; c < sigChars.length; c++) {
                            if (s.charAt(end) == sigChars[c]) {
                                sigIndex = end;
                            }
                        }
                    }

                    if (sigIndex > 0) {
                        end = sigIndex;
                    }
                }
            }

            String line;
            // The newline itself is left out. '\r' becomes a space, and the line is trimmed.
            if (s.charAt(end) == '\n') {
                line = s.substring(i, end);
            } else {
                line = s.substring(i, end + 1);
            }

            line = line.replace('\r', ' ').trim();

            if (linebreaks == null) {
                linebreaks = new String[1];
            } else {
                // The array is regrown by one for every line, so lines keep their order.
                String previous[] = linebreaks;
                linebreaks = new String[linebreaks.length + 1];
                System.arraycopy(previous, 0, linebreaks, 0, previous.length);
            }

            linebreaks[linebreaks.length - 1] = line;
        }

        return linebreaks;
    }

    private static void showOptions() {
        // Caps the frame rate at 20. tick case 40 sets it back to 120 when leaving.
        Application.targetFps = Math.min(20, Application.targetFps);

        // Only when saveData[5] is 0: the current menuEntry is copied into saveData[6] and save
        // int 7 is cleared.
        if (saveData[5] == 0) {
            saveData[6] = (byte) menuEntry;
            writeSaveInt(0, 7);
        }

        scrollOffset = 0;
        scrollTarget = 0;
        itemLabels = new String[7];

        for (int i = 0; i < itemLabels.length; i++) {
            // Seven rows from strings 45 to 51. The selection and HudRenderer.level both start at
            // the saved value saveData[5].
            itemLabels[i] = getString(45 + i);
        }

        selectedItem = saveData[5];
        HudRenderer.level = saveData[5];

        setSoftKeys(9, 7);
    }

    private static void showLanguages() {
        scrollOffset = 0;
        scrollTarget = 0;
        int curlen = 1;

        // one entry per language code in the list
        final String languageNames = "en fr de it es pt ptbr";
        // The count is the number of spaces plus one: six spaces give seven rows, labelled with
        // strings 0 to 6.
        for (int i = 0; i < languageNames.length(); i++) {
            if (languageNames.charAt(i) == ' ') {
                curlen++;
            }
        }
        itemLabels = new String[curlen];

        for (int i = 0; i < itemLabels.length; i++) {
            itemLabels[i] = getString(i);
        }

        selectedItem = 0;

        setSoftKeys(9, -1);
    }

    public static void appendItem(String s) {
        // Only the phone list of state 32 accepts items. A null name is replaced with string 67.
        if (GameUtil.gameState != 32) {
            return;
        }
        if (s == null) {
            s = getString(67);
        }
        itemLabels = appendString(itemLabels, s);
    }

    public static boolean hasBluetooth() {
        // The Bluetooth API version system property is checked first, then whether
        // javax.bluetooth.LocalDevice can be loaded. Any Throwable from the lookup leaves the
        // answer false.
        boolean flag = System.getProperty("bluetooth.api.version") != null;
        if (!flag) {
            try {
                flag = Class.forName("javax.bluetooth.LocalDevice") != null;
            } catch (Throwable ex) {
            }
        }
        return flag;
    }

    public final void run() {
        // Takes a fresh task number before any work. A later increment anywhere marks this task as
        // stale.
        int task = ++taskCounter;

        try {
            // Status 0 clears any earlier result before the Cleanup call runs.
            Cleanup.taskStatus = 0;

            switch (GameUtil.gameState) {
            case 31:
                Cleanup.host();
                break;

            case 32:
                Cleanup.startSearch();
                // The search path returns right away, and the result arrives later through
                // Cleanup.taskStatus and appendItem.
                return;

            case 36:
                Cleanup.join(selectedItem);
                break;

            default:
                return;
            }
        } catch (Exception exception) {
            // only the latest task reports its failure
            if (task == taskCounter) {
                GameUtil.nextState = 33;
            }
        }
    }
}
