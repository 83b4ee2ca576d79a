/*
 * Draws every game screen from the shared HanoiCanvas state and turns touch events into changes of
 * that state. On press, each touch handler highlights a button by setting selection. On release,
 * it acts if the touch is still inside that button's box, then clears selection. The draw methods
 * pick a button's pressed image from selection, so each hit box must match where its button is
 * drawn. On the game screen, a press picks the disc in the highest occupied slot of the peg under
 * the finger, drags move it through the per-peg coordinate tables, and a release either snaps it
 * back or moves it between the stack arrays.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView {

    /**
     * Shared game state that every handler and draw method reads and writes directly.
     */
    HanoiCanvas game;
    int moveCount;
    int moves;
    int selectedButton;
    int unusedCounter;
    boolean musicOn;
    boolean paused = false;
    Random random;

    GameView(HanoiCanvas game) {
        this.game = game;
        // Source for the particle directions and star images chosen in spawnParticles.
        random = new Random();
    }

    // eventType: 0 = pressed, 1 = dragged, 2 = released
    final boolean handleTouch(int eventType, int touchX, int touchY) {
        // Set only when a release targets a peg holding a higher disc id, which blocks the push
        // and pop further down; it stays false for every other event type.
        boolean invalid = false;
        if (eventType == 0)
        {
            // which peg was clicked
            for (int i = 0; i < 3; i++) {
                // Pegs are split at arrowX[1] and arrowX[2]: left of the first is peg 1, between
                // them is peg 2, right of the second is peg 3. A touch exactly on either boundary
                // matches no branch and leaves sourcePeg as it was.
                if (touchX < game.arrowX[1]) {
                    game.selectedIndex = 1;
                    game.sourcePeg = 1;
                } else if (touchX > game.arrowX[1] && touchX < game.arrowX[2]) {
                    game.selectedIndex = 2;
                    game.sourcePeg = 2;
                } else if (touchX > game.arrowX[2]) {
                    game.selectedIndex = 3;
                    game.sourcePeg = 3;
                }
            }

            // finds out which disc was selected on the source peg
            for (int i = 0; i < game.discCount; i++) {
                if (game.sourcePeg == 1 && game.leftStack[i] != -1) {
                    game.selectedDisc = game.leftStack[i];
                    game.savedX = game.leftX[game.leftStack[i]];
                    game.savedY = game.leftY[i];
                    game.selectedIndex = i;
                }
                if (game.sourcePeg == 2 && game.middleStack[i] != -1) {
                    game.selectedDisc = game.middleStack[i];
                    game.savedX = game.middleX[game.middleStack[i]];
                    game.savedY = game.middleY[i];
                    game.selectedIndex = i;
                }
                if (game.sourcePeg == 3 && game.rightStack[i] != -1) {
                    game.selectedDisc = game.rightStack[i];
                    game.savedX = game.rightX[game.rightStack[i]];
                    game.savedY = game.rightY[i];
                    game.selectedIndex = i;
                }
            }
        }
        
        if (eventType == 1) {
            // A drag moves the disc only inside a box that leaves 30 px at top and bottom and 20
            // px at the right edge; outside it, the disc keeps its last in-box position.
            if (touchX > 0 && touchY > 30 && touchX < (game.screenWidth - 20)
                    && touchY < (game.screenHeight - 30)) {
                if (game.selectedDisc != -1) {
                    // updates the position of the selected disc on the stack
                    if (game.sourcePeg == 1) {
                        // X is stored by disc id and Y by slot, the same way drawDiscs reads them
                        // back.
                        game.dragX = touchX;
                        game.dragY = touchY;
                        game.leftX[game.leftStack[game.selectedIndex]] = game.dragX;
                        game.leftY[game.selectedIndex] = game.dragY;
                    } else if (game.sourcePeg == 2) {
                        game.dragX = touchX;
                        game.dragY = touchY;
                        game.middleX[game.middleStack[game.selectedIndex]] = game.dragX;
                        game.middleY[game.selectedIndex] = game.dragY;
                    } else if (game.sourcePeg == 3) {
                        game.dragX = touchX;
                        game.dragY = touchY;
                        game.rightX[game.rightStack[game.selectedIndex]] = game.dragX;
                        game.rightY[game.selectedIndex] = game.dragY;
                    }

                }
            }
        }
        // when the user has released his mouse click
        if (eventType == 2) {
            // which peg the disc was released over
            if (game.selectedDisc != -1) {
                // Same peg bands as on press, but x must also be above 0 and below screenWidth. A
                // release outside every band keeps the previous targetPeg; each release ends by
                // setting it to 1.
                for (int i = 0; i < 3; i++) {
                    if (touchX > 0 && touchX < game.arrowX[1]) {
                        game.targetPeg = 1;
                    } else if (touchX > game.arrowX[1]
                            && touchX < game.arrowX[2]) {
                        game.targetPeg = 2;
                    } else if (touchX > game.arrowX[2]
                            && touchX < game.screenWidth) {
                        game.targetPeg = 3;
                    }
                }

                // Dropped back on its own peg: the saved X and slot Y are restored and no move is
                // counted.
                if (game.sourcePeg == game.targetPeg) {
                    if (game.sourcePeg == 1) {
                        game.leftX[game.leftStack[game.selectedIndex]] = game.savedX;
                        game.leftY[game.selectedIndex] = game.savedY;
                    } else if (game.sourcePeg == 2) {
                        game.middleX[game.middleStack[game.selectedIndex]] = game.savedX;
                        game.middleY[game.selectedIndex] = game.savedY;
                    } else if (game.sourcePeg == 3) {
                        game.rightX[game.rightStack[game.selectedIndex]] = game.savedX;
                        game.rightY[game.selectedIndex] = game.savedY;
                    }
                } else {
                    // The move is counted before validity is checked, so a refused drop still
                    // counts toward moveLimit.
                    HanoiCanvas.moves++;
                    // A drop is refused if any slot of the target peg holds a disc id greater than
                    // the selected one; empty slots hold -1 and never trigger it. Example: disc 1
                    // onto a middle peg holding {2, -1, -1} is refused, and onto {0, -1, -1} it is
                    // allowed. The sound and snap-back run once per offending slot. Only the other
                    // two pegs are snapped back, since a same-peg drop was handled above.
                    if (game.targetPeg == 2) {
                        for (int i = 0; i < game.discCount; i++) {
                            if (game.middleStack[i] > game.selectedDisc) {
                                invalid = true;
                                game.playSound(0);
                                if (game.sourcePeg == 1) {
                                    game.leftX[game.leftStack[game.selectedIndex]] = game.savedX;
                                    game.leftY[game.selectedIndex] = game.savedY;
                                } else if (game.sourcePeg == 3) {
                                    game.rightX[game.rightStack[game.selectedIndex]] = game.savedX;
                                    game.rightY[game.selectedIndex] = game.savedY;
                                }
                            }
                        }
                    }

                    // Same rule for the left peg, snapping back sources 2 and 3.
                    if (game.targetPeg == 1) {
                        for (int i = 0; i < game.discCount; i++) {
                            if (game.leftStack[i] > game.selectedDisc) {
                                invalid = true;
                                game.playSound(0);
                                if (game.sourcePeg == 2) {
                                    game.middleX[game.middleStack[game.selectedIndex]] = game.savedX;
                                    game.middleY[game.selectedIndex] = game.savedY;
                                } else if (game.sourcePeg == 3) {
                                    game.rightX[game.rightStack[game.selectedIndex]] = game.savedX;
                                    game.rightY[game.selectedIndex] = game.savedY;
                                }
                            }
                        }
                    }

                    // Same rule for the right peg, snapping back sources 1 and 2.
                    if (game.targetPeg == 3) {
                        for (int i = 0; i < game.discCount; i++) {
                            if (game.rightStack[i] > game.selectedDisc) {
                                invalid = true;
                                game.playSound(0);
                                if (game.sourcePeg == 1) {
                                    game.leftX[game.leftStack[game.selectedIndex]] = game.savedX;
                                    game.leftY[game.selectedIndex] = game.savedY;
                                } else if (game.sourcePeg == 2) {
                                    game.middleX[game.middleStack[game.selectedIndex]] = game.savedX;
                                    game.middleY[game.selectedIndex] = game.savedY;
                                }
                            }
                        }
                    }

                    if (game.targetPeg == -1) {
                        game.targetPeg = game.sourcePeg;
                    }

                    if (game.targetPeg != -1 && !invalid) {
                        if (game.targetPeg == 1) {
                            // Push: the disc goes into slot count % length of the target, and the
                            // count grows. Example: leftCount 2 writes slot 2 and becomes 3.
                            game.leftStack[game.leftCount
                                    % game.leftStack.length] = game.selectedDisc;
                            game.leftCount++;
                        }
                        if (game.targetPeg == 2) {
                            game.middleStack[game.middleCount
                                    % game.middleStack.length] = game.selectedDisc;
                            game.middleCount++;
                        }
                        if (game.targetPeg == 3) {
                            game.rightStack[game.rightCount
                                    % game.rightStack.length] = game.selectedDisc;
                            game.rightCount++;
                        }
                        
                        // Pop from the source. The particle burst starts at the disc's current X,
                        // which a drag has moved to the drop point, and at its saved Y. The source
                        // tables get back the saved X and Y because X and Y are kept per peg; on
                        // its new peg the disc is drawn from that peg's own tables. The slot
                        // cleared is the one at the decremented count, which is the selected slot
                        // when the peg's discs fill slots 0 to count-1.
                        if (game.sourcePeg == 1 && game.leftStack[game.selectedIndex] != -1) {
                            spawnParticles(game.leftX[game.leftStack[game.selectedIndex]], game.savedY);
                            game.leftCount--;
                            game.playSound(1);
                            game.leftX[game.leftStack[game.selectedIndex]] = game.savedX;
                            game.leftY[game.selectedIndex] = game.savedY;
                            game.leftStack[game.leftCount % game.leftStack.length] = -1;
                        }
                        if (game.sourcePeg == 2 && game.middleStack[game.selectedIndex] != -1) {
                            spawnParticles(game.middleX[game.middleStack[game.selectedIndex]], game.savedY);
                            game.middleCount--;
                            game.playSound(1);
                            game.middleX[game.middleStack[game.selectedIndex]] = game.savedX;
                            game.middleY[game.selectedIndex] = game.savedY;
                            game.middleStack[game.middleCount % game.middleStack.length] = -1;
                        }
                        if (game.sourcePeg == 3 && game.rightStack[game.selectedIndex] != -1) {
                            spawnParticles(game.rightX[game.rightStack[game.selectedIndex]], game.savedY);
                            game.rightCount--;
                            game.playSound(1);
                            game.rightX[game.rightStack[game.selectedIndex]] = game.savedX;
                            game.rightY[game.selectedIndex] = game.savedY;
                            game.rightStack[game.rightCount % game.rightStack.length] = -1;
                        }
                    }
                }
            }
            // Every release ends the drag, even one that held no disc, and targetPeg falls back to
            // 1.
            game.selectedDisc = -1;
            game.sourcePeg = -1;
            game.targetPeg = 1;
        }

        // Button checks run after the disc logic for the same event, so one touch can affect both.
        // The refresh box is centred on (screenWidth minus refresh width, screenHeight minus
        // back-button height), the point drawGameScreen draws it at. The pause box is centred on x
        // 0. Hit boxes and drawing must change together.
        if (eventType == 0) {
            if (isInsideBounds(game.screenWidth - game.refreshButtons[0].getWidth(),
                    game.screenHeight - game.backButtons[0].getHeight(),
                    game.refreshButtons[0].getWidth() / 2,
                    game.refreshButtons[0].getHeight() / 2, touchX, touchY, 5.0f)) {
                game.selection = 1;
            }
            if (isInsideBounds(0.0f,
                    game.screenHeight - game.pauseButtons[0].getHeight(),
                    game.pauseButtons[0].getWidth() / 2,
                    game.pauseButtons[0].getHeight() / 2, touchX, touchY, 5.0f)) {
                game.selection = 2;
            }
        }

        // A press that slides off a button does nothing on release except clear the highlight.
        if (eventType == 2) {
            if (isInsideBounds(game.screenWidth - game.refreshButtons[0].getWidth(),
                    game.screenHeight - game.backButtons[0].getHeight(),
                    game.refreshButtons[0].getWidth() / 2,
                    game.refreshButtons[0].getHeight() / 2, touchX, touchY, 5.0f)) {
                game.resetLevel();
            }

            if (isInsideBounds(0.0f,
                    game.screenHeight - game.pauseButtons[0].getHeight(),
                    game.pauseButtons[0].getWidth() / 2,
                    game.pauseButtons[0].getHeight() / 2, touchX, touchY, 5.0f)) {
                // All three sounds are stopped before the in-game menu is shown.
                game.stopSound(0);
                game.stopSound(1);
                game.stopSound(2);
                game.state = HanoiCanvas.STATE_HELP_INGAME;
            }
            game.selection = 0;
        }

        // Every event is reported as handled, whatever happened.
        return true;
    }

    /**
     * The two buttons sit above the bottom edge of the winLevel image, at the centres
     * drawWinScreen uses, and both hit boxes take the next button's size. Example: screen height
     * 320, winLevel 200 and button 40 give a bottom edge of 260. Next is then centred at y 216
     * (260 - 40 - 4) and retry at y 134 (260 - 120 - 6).
     */
    final boolean handleWinTouch(int eventType, int touchX, int touchY) {
        if (eventType == 0) {
            game.selection = 0;
            if (isInsideBounds((game.screenWidth / 2) + 2, (game.screenHeight + game.winLevel.getHeight()) / 2 - game.nextButtons[0].getHeight() - 4,
                    game.nextButtons[0].getWidth() / 2, game.nextButtons[0].getHeight() / 2, touchX, touchY, 5.0f)) {
                game.selection = 1;
                // Pressing either button stops sound 2, which drawGameScreen plays when the level
                // is won.
                game.stopSound(2);
            }

            if (isInsideBounds((game.screenWidth / 2) + 2, (game.screenHeight + game.winLevel.getHeight()) / 2 - 3 * game.nextButtons[0].getHeight() - 6,
                    game.nextButtons[0].getWidth() / 2, game.nextButtons[0].getHeight() / 2, touchX, touchY, 5.0f)) {
                game.selection = 2;
                game.stopSound(2);
            }
        }
        
        if (eventType == 2) {
            if (isInsideBounds((game.screenWidth / 2) + 2, (game.screenHeight + game.winLevel.getHeight()) / 2 - game.nextButtons[0].getHeight() - 4,
                    game.nextButtons[0].getWidth() / 2, game.nextButtons[0].getHeight() / 2, touchX, touchY, 5.0f)) {
                // The level is raised before resetLevel runs; retry below resets without changing
                // it.
                game.level++;
                game.resetLevel();
                game.state = HanoiCanvas.STATE_IN_GAME;
            }
            if (isInsideBounds((game.screenWidth / 2) + 2, (game.screenHeight + game.winLevel.getHeight()) / 2 - 3 * game.nextButtons[0].getHeight() - 6,
                    game.nextButtons[0].getWidth() / 2, game.nextButtons[0].getHeight() / 2, touchX, touchY, 5.0f)) {
                game.resetLevel();
                game.state = HanoiCanvas.STATE_IN_GAME;
            }
            game.selection = 0;
        }

        return true;
    }

    /**
     * The back button is centred half its size in from the bottom-right corner, matching
     * drawOptionsScreen. Example: screen 240 by 320 with a 60 by 40 button puts the centre at
     * (210, 300), and the 5 px margin makes the box x 175 to 245 and y 275 to 325.
     */
    final boolean handleOptionsTouch(int eventType, int touchX, int touchY) {
        if (eventType == 0) {
            game.selection = 0;

            if (isInsideBounds(
                    (game.screenWidth - game.backButtons[0].getWidth() / 2),
                    (game.screenHeight - game.backButtons[0].getHeight() / 2),
                    game.backButtons[0].getWidth() / 2,
                    game.backButtons[0].getHeight() / 2, touchX, touchY, 5.0f)) {
                game.selection = 1;
            }
        }
        
        if (eventType == 2) {
            if (isInsideBounds(
                    (game.screenWidth - game.backButtons[0].getWidth() / 2),
                    (game.screenHeight - game.backButtons[0].getHeight() / 2),
                    game.backButtons[0].getWidth() / 2,
                    game.backButtons[0].getHeight() / 2, touchX, touchY, 5.0f)) {
                game.state = HanoiCanvas.STATE_MENU;
            }

            game.selection = 0;
        }

        return true;
    }

    /**
     * Hit boxes match drawInGameHelpScreen: the items are 4, 5 and 6 ring1 heights below startY,
     * each sized by its own ring image. The ids 1 to 3 are the ones drawItem highlights.
     */
    final boolean handleInGameHelpTouch(int eventType, int touchX, int touchY) {
        int CONTINUE = 1;
        int SOUND = 2;
        int MENU = 3;
        int centerX = game.screenWidth / 2;
        int startY = game.screenHeight / 2 - game.block.getHeight() / 2;

        if (eventType == 0) {
            game.selection = 0;
            if (isInsideBounds(
                    centerX, 
                    startY + 4 * game.ring1.getHeight(),
                    game.ring3.getWidth() / 2, 
                    game.ring3.getHeight() / 2, 
                    touchX, touchY, 5.0f)) {
                game.selection = CONTINUE;
            }

            if (isInsideBounds(
                    centerX, 
                    startY + 5 * game.ring1.getHeight(),
                    game.ring4.getWidth() / 2, 
                    game.ring4.getHeight() / 2, 
                    touchX, touchY, 5.0f)) {
                game.selection = SOUND;
            }

            if (isInsideBounds(
                    centerX, 
                    startY + 6 * game.ring1.getHeight(),
                    game.ring5.getWidth() / 2,
                    game.ring5.getHeight() / 2, 
                    touchX, touchY, 5.0f)) {
                game.selection = MENU;
            }
        }

        if (eventType == 2) {
            if (isInsideBounds(
                    centerX, 
                    startY + 4 * game.ring1.getHeight(),
                    game.ring3.getWidth() / 2, 
                    game.ring3.getHeight() / 2, 
                    touchX, touchY, 5.0f)) {
                game.state = HanoiCanvas.STATE_IN_GAME;
            }

            if (isInsideBounds(
                    centerX, 
                    startY + 5 * game.ring1.getHeight(),
                    game.ring4.getWidth() / 2, 
                    game.ring4.getHeight() / 2, 
                    touchX, touchY, 5.0f)) {
                // Only flips the flag; the next frame draws the matching sound label.
                game.soundOn = !game.soundOn;
            }

            if (isInsideBounds(
                    centerX, 
                    startY + 6 * game.ring1.getHeight(),
                    game.ring5.getWidth() / 2, 
                    game.ring5.getHeight() / 2, 
                    touchX, touchY, 5.0f)) {
                game.state = HanoiCanvas.STATE_MENU;
            }

            game.selection = 0;
        }
        return true;
    }

    /**
     * Same box as the back button drawPage draws; release there returns to the menu.
     */
    final boolean handleBackTouch(int eventType, int touchX, int touchY) {
        if (eventType == 0) {
            game.selection = 0;

            if (isInsideBounds(
                    game.screenWidth - game.backButtons[0].getWidth() / 2,
                    game.screenHeight - game.backButtons[0].getHeight() / 2,
                    game.backButtons[0].getWidth() / 2,
                    game.backButtons[0].getHeight() / 2, 
                    touchX, touchY, 5.0f)) {
                game.selection = 1;
            }
        }

        if (eventType == 2) {
            if (isInsideBounds(
                    game.screenWidth - game.backButtons[0].getWidth() / 2,
                    game.screenHeight - game.backButtons[0].getHeight() / 2,
                    game.backButtons[0].getWidth() / 2,
                    game.backButtons[0].getHeight() / 2, 
                    touchX, touchY, 5.0f)) {
                game.state = HanoiCanvas.STATE_MENU;
            }

            game.selection = 0;
        }

        return true;
    }

    /**
     * Six rows: item i is drawn at startY plus i ring1 heights minus 10, with id i so that
     * selection i highlights it. Example: ring1 30 px high puts item 1 at startY + 20 and item 6
     * at startY + 170. The sound row takes its on or off label from soundOn.
     */
    public final void drawMainMenu(Graphics graphics) {
        int centerX = game.screenWidth / 2;
        int startY = game.screenHeight / 2 - game.block.getHeight() / 2;
        Image[] rings = { game.ring1, game.ring2, game.ring3, game.ring4, game.ring5, game.ring6 };
        Image[][] labels = { game.startButtons, game.helpButtons, game.aboutUsButtons, game.highScoreButtons,
                game.soundOn ? game.soundOnButtons : game.soundOffButtons, game.exitButtons };

        // Background first, then the block, then the items, since each image paints over the ones
        // before it.
        graphics.drawImage(game.menuBackground, 0, 0, 0);
        graphics.drawImage(game.block, centerX, game.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        for (int i = 1; i <= 6; i++) {
            drawItem(graphics, rings[i - 1], labels[i - 1], i, centerX, startY + i * game.ring1.getHeight() - 10);
        }
    }

    public final void drawHelpScreen(Graphics graphics) {
        drawPage(graphics, game.help);
    }

    public final void drawAboutScreen(Graphics graphics) {
        drawPage(graphics, game.aboutUs);
    }

    public final void drawGameOverScreen(Graphics graphics) {
        drawPage(graphics, game.gameOver);
    }

    public final void drawCongratsScreen(Graphics graphics) {
        drawPage(graphics, game.congratulations);
    }

    /**
     * Pegs are one letter width apart around the centre. The arrow sits at centerX + (cursorPeg -
     * 2) * pegWidth, so cursorPeg 1, 2 and 3 give left, middle and right. Example: width 240 and
     * letter width 60 put it at 60, 120 or 180.
     */
    public final void drawGameScreen(Graphics graphics) {
        int centerX = game.screenWidth / 2;
        int centerY = game.screenHeight / 2;
        int pegWidth = game.letterA.getWidth();
        // The top bar is split into thirds for level, moves and move limit. Each label starts 4 px
        // into its third and its number 2 px after the label. Example: width 240 puts the labels
        // at x 4, 84 and 164.
        int column = game.screenWidth / 3;

        // level % backgrounds.length cycles the backgrounds when there are more levels than
        // images.
        graphics.drawImage(game.backgrounds[game.level % game.backgrounds.length], 0, 0, 0);
        graphics.drawImage(game.letterA, centerX - pegWidth, centerY, Graphics.VCENTER | Graphics.HCENTER);
        graphics.drawImage(game.letterB, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
        graphics.drawImage(game.letterC, centerX + pegWidth, centerY, Graphics.VCENTER | Graphics.HCENTER);
        graphics.drawImage(game.line, centerX, centerY + game.letterA.getHeight() / 2 - 22 + game.towers[0].getHeight() / 2,
                Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(game.arrowImages[0], centerX + (game.cursorPeg - 2) * pegWidth, centerY - game.letterA.getHeight() / 2,
                Graphics.BOTTOM | Graphics.HCENTER);

        drawDiscs(graphics, game.leftStack, game.leftX, game.leftY);
        drawDiscs(graphics, game.middleStack, game.middleX, game.middleY);
        drawDiscs(graphics, game.rightStack, game.rightX, game.rightY);

        graphics.drawImage(game.levelImage, 4, 4, Graphics.TOP | Graphics.LEFT);
        // The level is shown one-based.
        game.drawNumber(graphics, game.level + 1, 6 + game.levelImage.getWidth(), 4);
        graphics.drawImage(game.moveImage, 4 + column, 4, Graphics.TOP | Graphics.LEFT);
        game.drawNumber(graphics, HanoiCanvas.moves, 6 + column + game.moveImage.getWidth(), 4);
        graphics.drawImage(game.maxScore, 4 + 2 * column, 4, Graphics.TOP | Graphics.LEFT);
        game.drawNumber(graphics, game.moveLimit, 6 + 2 * column + game.maxScore.getWidth(), 4);

        drawButton(graphics, game.refreshButtons, 1, game.screenWidth - game.refreshButtons[0].getWidth(),
                game.screenHeight - game.backButtons[0].getHeight());
        drawButton(graphics, game.pauseButtons, 2, 0, game.screenHeight - game.pauseButtons[0].getHeight());

        // draw is called on every particle slot each frame, whether or not spawnParticles has
        // started it.
        for (int i = 0; i < game.particles.length; i++) {
            game.particles[i].draw(graphics, game.starImages, game.screenWidth, game.screenHeight);
        }

        // the level ends when every disc stands on peg C, or is lost past the move limit
        game.discsOnTarget = game.rightCount;
        if (game.discsOnTarget == game.discCount) {
            game.playSound(2);
            int best = game.recordStore.getScore(game.level);
            // A stored score of 0 counts as no record, so any finish saves. Otherwise only fewer
            // moves replace it. Example: best 15 and a finish in 12 saves 12.
            if (best == 0 || HanoiCanvas.moves < best) {
                game.recordStore.setScore(HanoiCanvas.moves, game.level);
                game.bestScores[game.level] = HanoiCanvas.moves;
            }
            // Level index 4 leads to the congratulations screen; every other level leads to the
            // level-win screen.
            game.state = game.level == 4 ? HanoiCanvas.STATE_CONGRATS : HanoiCanvas.STATE_LEVEL_WIN;
        } else if (HanoiCanvas.moves > game.moveLimit) {
            game.state = HanoiCanvas.STATE_GAME_OVER;
        }
    }

    /**
     * Same ring layout as three main-menu rows but without the 10 px lift, at the offsets
     * handleInGameHelpTouch tests.
     */
    public final void drawInGameHelpScreen(Graphics graphics) {
        int centerX = game.screenWidth / 2;
        int startY = game.screenHeight / 2 - game.block.getHeight() / 2;

        graphics.drawImage(game.backgrounds[game.level % game.backgrounds.length], 0, 0, 0);
        graphics.drawImage(game.block, centerX, game.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        drawItem(graphics, game.ring3, game.continueButtons, 1, centerX, startY + 4 * game.ring1.getHeight());
        drawItem(graphics, game.ring4, game.soundOn ? game.soundOnButtons : game.soundOffButtons, 2, centerX,
                startY + 5 * game.ring1.getHeight());
        drawItem(graphics, game.ring5, game.menuButtons, 3, centerX, startY + 6 * game.ring1.getHeight());
    }

    /**
     * Labels are right-aligned at centerX and their numbers start 4 px right of it; the best score
     * sits two label heights below the moves. If drawGameScreen just saved a new best,
     * bestScores[level] already shows it. The buttons use the same centres handleWinTouch tests.
     */
    public final void drawWinScreen(Graphics graphics) {
        int centerX = game.screenWidth / 2;
        int topY = (game.screenHeight - game.winLevel.getHeight()) / 2 + 20;
        int bottomY = (game.screenHeight + game.winLevel.getHeight()) / 2;

        graphics.drawImage(game.winLevel, centerX, game.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        graphics.drawImage(game.moveImage, centerX, topY, Graphics.TOP | Graphics.RIGHT);
        game.drawNumber(graphics, HanoiCanvas.moves, centerX + 4, topY);
        graphics.drawImage(game.bestMoves, centerX, topY + 2 * game.bestMoves.getHeight(), Graphics.TOP | Graphics.RIGHT);
        game.drawNumber(graphics, game.bestScores[game.level], centerX + 4, topY + 2 * game.bestMoves.getHeight());
        drawButton(graphics, game.nextButtons, 1, centerX + 2, bottomY - game.nextButtons[0].getHeight() - 4);
        drawButton(graphics, game.retryButtons, 2, centerX + 2, bottomY - 3 * game.nextButtons[0].getHeight() - 6);
    }

    // menu background, a picture in the middle and the back button that handleBackTouch and handleOptionsTouch test
    private void drawPage(Graphics graphics, Image page) {
        graphics.drawImage(game.menuBackground, 0, 0, 0);
        graphics.drawImage(page, game.screenWidth / 2, game.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        drawButton(graphics, game.backButtons, 1, game.screenWidth - game.backButtons[0].getWidth() / 2,
                game.screenHeight - game.backButtons[0].getHeight() / 2);
    }

    // a peg's discs: X by disc, Y by slot, as the touch and key handlers move them
    private void drawDiscs(Graphics graphics, int[] stack, int[] discX, int[] slotY) {
        for (int i = 0; i < stack.length; i++) {
            if (stack[i] != -1) {
                graphics.drawImage(game.towers[stack[i]], discX[stack[i]], slotY[i], Graphics.VCENTER | Graphics.HCENTER);
            }
        }
    }

    /**
     * Ring and label share one centre; the label is drawn on top and highlighted when selection
     * equals id.
     */
    private void drawItem(Graphics graphics, Image ring, Image[] label, int id, int x, int y) {
        graphics.drawImage(ring, x, y, Graphics.VCENTER | Graphics.HCENTER);
        drawButton(graphics, label, id, x, y);
    }

    // index [1] of a button pair where selection names it, [0] otherwise
    private void drawButton(Graphics graphics, Image[] buttons, int id, int x, int y) {
        graphics.drawImage(buttons[game.selection == id ? 1 : 0], x, y, Graphics.VCENTER | Graphics.HCENTER);
    }

    public final void drawOptionsScreen(Graphics graphics) {
        int centerX = game.screenWidth / 2;
        int topRowY = game.screenHeight / 4;
        int labelOffset = game.levelImage.getWidth();

        graphics.drawImage(game.menuBackground, 0, 0, 0);
        graphics.drawImage(game.backButtons[0], 
                game.screenWidth - game.backButtons[0].getWidth() / 2,
                game.screenHeight - game.backButtons[0].getHeight() / 2, 
                Graphics.VCENTER | Graphics.HCENTER);
        

        // The pressed image is drawn over the normal one while selection is 1, which
        // handleOptionsTouch sets on press.
        if (game.selection == 1) {
            graphics.drawImage(game.backButtons[1],
                    game.screenWidth - game.backButtons[0].getWidth() / 2,
                    game.screenHeight - game.backButtons[0].getHeight() / 2, 
                    Graphics.VCENTER | Graphics.HCENTER);
        }

        graphics.drawImage(game.levelImage, centerX - labelOffset, topRowY - game.levelImage.getHeight(), Graphics.VCENTER | Graphics.HCENTER);
        graphics.drawImage(game.bestMoves, centerX + labelOffset, topRowY - game.levelImage.getHeight(), Graphics.VCENTER | Graphics.HCENTER);

        // Five level rows, two label heights apart ((i << 1) is 2i), so row 2 sits 4 label heights
        // below topRowY. Each paint rereads every score from the record store into bestScores.
        for (int i = 0; i < 5; i++) {
            game.drawNumber(graphics, i + 1, centerX - labelOffset, topRowY + (i << 1) * game.levelImage.getHeight());
            game.bestScores[i] = game.recordStore.getScore(i);
            game.drawNumber(graphics, game.bestScores[i], centerX + labelOffset, topRowY + (i << 1) * game.levelImage.getHeight());
        }
    }

    // hit test against a box around (centerX, centerY); the margin is always 5 regardless of tolerance
    static boolean isInsideBounds(float centerX, float centerY, float halfWidth, float halfHeight, float x, float y, float tolerance) {
        // Example: centre (100, 200), half size 20 by 10 and touch (124, 213) give |24| ≤ 25 and
        // |13| ≤ 15, so it is inside.
        if (Math.abs(x - centerX) <= halfWidth + 5.0f && Math.abs(y - centerY) <= halfHeight + 5.0f) {
            return true;
        }

        return false;
    }

    /**
     * Restarts particles 0 to 24 on each call, so particles must hold at least 25, and a new burst
     * takes over the previous burst's slots.
     */
    public final void spawnParticles(int x, int y) {
        for (int i = 0; i < 25; i++) {
            // abs of the remainder gives 0 or 1, about an even chance each.
            int randomValue = Math.abs(random.nextInt() % 2);
            boolean positive = randomValue > 0;
            int dx, dy;
            if (positive) {
                // Java's % keeps the sign of the dividend, so both branches give dx in -4..4. dy
                // ranges -5..5 here and -4..4 in the other branch.
                dx = random.nextInt() % 5;
                dy = random.nextInt() % 6;
            } else {
                dx = -random.nextInt() % 5;
                dy = -random.nextInt() % 5;
            }

            // The remainder is taken before abs, so the index stays in 0..starImages.length-1 even
            // for Integer.MIN_VALUE.
            int starIndex = Math.abs(random.nextInt() % game.starImages.length);
            game.particles[i].start(x, y, dx, dy, starIndex);
        }
    }
}
