package game;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Key handling for the strategy-layer screens. The screen byte selects which menu reads keyAction,
 * and most actions are handed to battle.
 */
public final class BattleCanvas extends GameCanvas implements CommandListener
{
    private byte screenId;
    private boolean busy3;
    private Image[] images;
    private Image cursorImage;
    private Image panelImage;
    private Image headerImage;
    private Image backgroundImage;
    private Image bannerImage;
    private Image auxImage;
    public byte keyAction;
    public BattleThread battle;
    private byte selectedIndex;
    private byte pageIndex;
    private byte columnIndex;
    private boolean confirmPending;
    private boolean confirming;
    private boolean busy;
    private byte choice;
    private byte confirmIndex;
    private byte category;
    private byte cursorX;
    private String statusText;
    private String messageText;
    private String hintText;
    private String footerText;
    private byte[] commandOrder = {0, 1, 0};
    private byte cursorRow;
    private int cityIndex;
    private byte[][] cityGrid;
    private byte selectedCount;
    private boolean selectedGeneral;
    /**
     * In single selection, the line value currently marked, or 0 when none is.
     */
    private short actionType;
    private short[] lineValues;
    private byte itemCount;
    private byte pageCount;
    private byte cityCount;
    private boolean active;
    private boolean amountEditing;
    private boolean resultFlag;
    /**
     * Index of the digit being edited in amountBuf.
     */
    private byte amountIndex;
    /**
     * Digits of the number being edited, converted with encodeValue and decodeValue.
     */
    private byte[] amountBuf;
    /**
     * In troop distribution, the reserve left after the rows' current values.
     */
    private short amount;
    private byte slotCount;
    private byte[][] dataRows;
    /**
     * In troop distribution, the value of the edited row as of the last accepted step.
     */
    private short cityType;
    private boolean awaitingConfirm;
    private short[] affectedCities;
    private short[] affectedCount;
    private short goldReward;
    private boolean forceExit;
    private Sango app;
    public boolean active2;
    public byte cityNames;
    private short argB;
    private short pendingAction;
    public short actorIds;
    public short defender;
    public boolean active3;
    private boolean hasRecruitPanel;
    public byte bonusAtk;
    public boolean animating;
    public boolean dataFlagM;
    public boolean finished;
    public boolean dataFlagO;
    public boolean isPlayerTurn;
    private boolean isSpecialStrike;
    private boolean exiting;
    private byte formationSize;
    private int scaledPower;
    private int targetBase;
    public String[] labels;
    public byte[][] bonus;

    // Key codes: 1 up, 2 down, 4 left, 8 right, 16 confirm, 32 back.
    public final void handleKey2()
    {
        // Only screens 11 and 12 leave this switch and reach the gold-entry handling after it.
        // Every other case returns, and breaks inside their inner switches land on a return.
        switch (screenId)
        {
            case 4:
                handleMapKey();
                return;
            case 5:
            {
                // While general info is shown, any key closes it.
                if (selectedGeneral && keyAction > 0)
                {
                    battle.executeOrder();
                    return;
                }
                switch (keyAction)
                {
                    case 1:
                        // Up and down walk the member list only while forceExit is set. The avatar
                        // is rebuilt for the new member.
                        if (forceExit)
                        {
                            selectedIndex--;
                            // selectedIndex is a byte, so it is moved first and moved back when it
                            // leaves 0..memberCount-1.
                            if (selectedIndex >= 0)
                            {
                                // Dropping the old image before building the new one avoids
                                // holding both at once.
                                images[2] = null;
                                images[2] = createAvatar(battle.groupUnits[battle.targetUnit][selectedIndex]);
                                return;
                            }
                            selectedIndex++;
                            return;
                        }
                        return;
                    case 2:
                        if (forceExit)
                        {
                            selectedIndex++;
                            if (selectedIndex < battle.memberCount[battle.targetUnit])
                            {
                                images[2] = null;
                                images[2] = createAvatar(battle.groupUnits[battle.targetUnit][selectedIndex]);
                                return;
                            }
                            selectedIndex--;
                            return;
                        }
                        return;
                    case 4:
                    case 8:
                        choice ^= 1;
                        return;
                    case 16:
                        // Outside the list, choice 0 opens it and choice 1 closes the info.
                        // Inside, confirm leaves the list and closes the info only when choice is
                        // 1.
                        if (!forceExit)
                        {
                            if (choice == 0)
                            {
                                forceExit = true;
                                return;
                            }
                            battle.executeOrder();
                            return;
                        }
                        forceExit = false;
                        if (choice == 1)
                        {
                            break;
                        }
                        return;
                    case 32:
                        break;
                    default:
                        return;
                }
                battle.executeOrder();
                return;
            }
            case 6:
            {
                // While confirmPending is set, any key only clears it.
                if (confirmPending)
                {
                    confirmPending = false;
                    return;
                }
                switch (keyAction)
                {
                    // Outside column mode, left and right cycle pageIndex through 0..5. Inside
                    // column mode they cycle columnIndex through 0..3, giving 24 commands as page
                    // and column pairs.
                    case 4:
                        if (!busy)
                        {
                            if (pageIndex > 0)
                            {
                                pageIndex--;
                                return;
                            }
                            pageIndex = 5;
                            return;
                        }
                        if (columnIndex > 0)
                        {
                            columnIndex--;
                            return;
                        }
                        columnIndex = 3;
                        return;
                    case 8:
                        if (!busy)
                        {
                            if (pageIndex < 5)
                            {
                                pageIndex++;
                                return;
                            }
                            pageIndex = 0;
                            return;
                        }
                        if (columnIndex < 3)
                        {
                            columnIndex++;
                            return;
                        }
                        columnIndex = 0;
                        return;
                    // First confirm enters column mode at column 0. The next confirm runs the
                    // command at the current page and column.
                    case 16:
                        if (!busy)
                        {
                            busy = true;
                            columnIndex = 0;
                            return;
                        }
                        if (busy && pageIndex == 0 && columnIndex == 0)
                        {
                            battle.delay = 1;
                            // Needs at least one adjacent unit in the same group as the active
                            // unit. Otherwise a message is shown instead of the selection.
                            for (byte k = 0; k < battle.adjacencyCounts[battle.activeUnit]; k++)
                            {
                                if (battle.unitGroup[battle.adjacency[battle.activeUnit][k]] == battle.unitGroup[battle.activeUnit])
                                {
                                    battle.finished2 = false;
                                    battle.markFirstCall();
                                    return;
                                }
                            }
                            battle.planCounter = 6;
                            battle.setMessage(battle.leaders[battle.activeUnit], "\u5f53\u524d\u65e0\u53ef\u79fb\u52a8\u7684\u57ce!");
                            return;
                        }
                        if (busy && pageIndex == 0 && columnIndex == 1)
                        {
                            battle.delay = 3;
                            byte k;
                            // Looks for an adjacent unit whose group is neither the player's ruler
                            // nor ruled by any entry of allyGroups. The loop breaks with k below
                            // the count as soon as one is found.
                            for (k = 0; k < battle.adjacencyCounts[battle.activeUnit]; k++)
                            {
                                byte neighbor = battle.adjacency[battle.activeUnit][k];
                                if (battle.unitGroup[neighbor] != battle.unitIds[battle.playerIndex])
                                {
                                    // A neighbour ruled by no ally can be attacked.
                                    byte ally;
                                    for (ally = 0; ally < battle.allyCount
                                            && battle.unitIds[battle.allyGroups[ally]] != battle.unitGroup[neighbor]; ally++)
                                    {
                                    }
                                    if (ally >= battle.allyCount)
                                    {
                                        break;
                                    }
                                }
                            }
                            // k reaching the adjacency count means no neighbour qualified.
                            if (k < battle.adjacencyCounts[battle.activeUnit])
                            {
                                battle.finished2 = false;
                                battle.markFirstCall();
                                return;
                            }
                            battle.setMessage(battle.leaders[battle.activeUnit], "\u5f53\u524d\u65e0\u53ef\u6218\u4e89\u57ce\u5e02!");
                            battle.planCounter = 8;
                            return;
                        }
                        if (busy && pageIndex == 0 && columnIndex == 2)
                        {
                            battle.setPhase((byte) 2);
                            return;
                        }
                        if (busy && pageIndex == 0 && columnIndex == 3)
                        {
                            battle.delay = 12;
                            for (byte k = 0; k < battle.adjacencyCounts[battle.activeUnit]; k++)
                            {
                                if (battle.unitGroup[battle.adjacency[battle.activeUnit][k]] == battle.unitGroup[battle.activeUnit])
                                {
                                    battle.markFirstCall();
                                    return;
                                }
                            }
                            battle.planCounter = 3;
                            battle.setMessage(battle.leaders[battle.activeUnit], "\u5f53\u524d\u65e0\u53ef\u8f93\u9001\u7684\u57ce!");
                            return;
                        }
                        if (busy && pageIndex == 1 && columnIndex == 0)
                        {
                            battle.setPhase((byte) 6);
                            return;
                        }
                        if (busy && pageIndex == 1 && columnIndex == 1)
                        {
                            battle.delay = 7;
                            // A unit with 10 members is refused here.
                            if (battle.memberCount[battle.activeUnit] == 10)
                            {
                                battle.setMessage(battle.leaders[battle.activeUnit], "\u672c\u57ce\u7f6e\u540f\u5df2\u8db3!");
                                battle.planCounter = 4;
                                return;
                            }
                            // No hidden generals means nothing to offer. Otherwise they are copied
                            // into mapObjects for selection.
                            if (battle.altCount[battle.activeUnit] == 0)
                            {
                                battle.setMessage(battle.leaders[battle.activeUnit], "\u91ce\u65e0\u9057\u8d24!");
                                battle.planCounter = 4;
                                return;
                            }
                            battle.active4 = false;
                            battle.menuCursor = battle.altCount[battle.activeUnit];
                            for (byte k = 0; k < battle.menuCursor; k++)
                            {
                                battle.mapObjects[k] = battle.reserveUnits[battle.activeUnit][k];
                            }
                            battle.markFirstCall();
                            return;
                        }
                        if (busy && pageIndex == 1 && columnIndex == 2)
                        {
                            battle.delay = 8;
                            battle.menuCursor = 0;
                            for (byte k = 0; k < battle.memberCount[battle.activeUnit]; k++)
                            {
                                // Only members with loyalty under 90 are offered.
                                if (battle.eventIds[battle.groupUnits[battle.activeUnit][k]] < 90)
                                {
                                    battle.mapObjects[battle.menuCursor++] = battle.groupUnits[battle.activeUnit][k];
                                }
                            }
                            if (battle.menuCursor > 0)
                            {
                                battle.active4 = false;
                                battle.markFirstCall();
                                return;
                            }
                            battle.planCounter = 3;
                            battle.setMessage(battle.leaders[battle.activeUnit], "\u540f\u58eb\u7686\u5fe0\u5fc3\u4e0d\u8d30!");
                            return;
                        }
                        if (busy && pageIndex == 1 && columnIndex == 3)
                        {
                            battle.delay = 9;
                            // Refused when the active unit's group equals its leaders entry.
                            if (battle.unitGroup[battle.activeUnit] == battle.leaders[battle.activeUnit])
                            {
                                battle.setMessage(battle.unitGroup[battle.activeUnit], GameText.eventMessages[2][4]);
                                battle.planCounter = 2;
                                return;
                            }
                            battle.markFirstCall();
                            return;
                        }
                        if (busy && pageIndex == 2 && columnIndex == 0)
                        {
                            battle.delay = 10;
                            // The checks and the selection run only when handleKeyPress() is false.
                            // Otherwise only delay is set.
                            if (!battle.handleKeyPress())
                            {
                                // Refused when the value already equals 999. The three commands
                                // after this use 999 commerce, 99 defense and 990000 population in
                                // the same way.
                                if (battle.cellRange[battle.activeUnit] == 999)
                                {
                                    battle.setMessage(battle.leaders[battle.activeUnit], GameText.eventMessages[3][2]);
                                    battle.planCounter = 4;
                                    return;
                                }
                                battle.actionType = 0;
                                battle.planCounter = 0;
                                battle.markFirstCall();
                            }
                            return;
                        }
                        if (busy && pageIndex == 2 && columnIndex == 1)
                        {
                            battle.delay = 11;
                            if (!battle.handleKeyPress())
                            {
                                if (battle.bonuses2[battle.activeUnit] == 999)
                                {
                                    battle.setMessage(battle.leaders[battle.activeUnit], GameText.eventMessages[3][5]);
                                    battle.planCounter = 4;
                                    return;
                                }
                                battle.actionType = 1;
                                battle.planCounter = 0;
                                battle.markFirstCall();
                            }
                            return;
                        }
                        if (busy && pageIndex == 2 && columnIndex == 2)
                        {
                            battle.delay = 13;
                            if (!battle.handleKeyPress())
                            {
                                if (battle.cellRows[battle.activeUnit] == 99)
                                {
                                    battle.setMessage(battle.leaders[battle.activeUnit], GameText.eventMessages[3][6]);
                                    battle.planCounter = 4;
                                    return;
                                }
                                battle.actionType = 2;
                                battle.planCounter = 0;
                                battle.markFirstCall();
                            }
                            return;
                        }
                        if (busy && pageIndex == 2 && columnIndex == 3)
                        {
                            battle.delay = 14;
                            if (!battle.handleKeyPress())
                            {
                                if (battle.experience[battle.activeUnit] == 990000)
                                {
                                    battle.setMessage(battle.leaders[battle.activeUnit], GameText.eventMessages[3][7]);
                                    battle.planCounter = 4;
                                    return;
                                }
                                battle.actionType = 3;
                                battle.planCounter = 0;
                                battle.markFirstCall();
                            }
                            return;
                        }
                        if (busy && pageIndex == 3 && columnIndex == 0)
                        {
                            battle.delay = 5;
                            battle.allianceCount = 0;
                            // Collects flags 1 to 7 that are set, are not the player, and are not
                            // already in allyGroups. These become menuLabels.
                            for (byte k = 1; k <= 7; k++)
                            {
                                if (battle.flags[k] > 0 && battle.flags[k] != battle.playerIndex)
                                {
                                    byte ally;
                                    for (ally = 0; ally < battle.allyCount && battle.allyGroups[ally] != battle.flags[k]; ally++)
                                    {
                                    }
                                    if (ally >= battle.allyCount)
                                    {
                                        battle.menuLabels[battle.allianceCount++] = battle.flags[k];
                                    }
                                }
                            }
                            // markFirstCall still runs after this message, even with no targets.
                            if (battle.allianceCount == 0)
                            {
                                battle.setMessage(battle.leaders[battle.activeUnit], "\u5df2\u4e0e\u6240\u6709\u52bf\u529b\u540c\u76df");
                                battle.planCounter = 4;
                            }
                            battle.markFirstCall();
                            return;
                        }
                        if (busy && pageIndex == 3 && columnIndex == 1)
                        {
                            battle.setPhase((byte) 20);
                            return;
                        }
                        if (busy && pageIndex == 3 && columnIndex == 2)
                        {
                            battle.delay = 21;
                            if (battle.memberCount[battle.activeUnit] == 10)
                            {
                                battle.setMessage(battle.leaders[battle.activeUnit], "\u672c\u57ce\u7f6e\u540f\u5df2\u8db3!");
                                battle.planCounter = 5;
                                return;
                            }
                            battle.markFirstCall();
                            return;
                        }
                        if (busy && pageIndex == 3 && columnIndex == 3)
                        {
                            battle.setPhase((byte) 4);
                            return;
                        }
                        if (busy && pageIndex == 4 && columnIndex == 0)
                        {
                            battle.delay = 15;
                            // Each shop command needs one bit of flags2: 8 here, then 1, 2 and
                            // 4 for the next three.
                            if ((battle.flags2[battle.activeUnit] & 8) != 8)
                            {
                                battle.planCounter = 2;
                                battle.setMessage(battle.leaders[battle.activeUnit],
                                        "\u672c\u57ce\u65e0\u7cae\u5e97,\u65e0\u6cd5\u4e70\u5356\u7cae\u8349");
                                return;
                            }
                            battle.markFirstCall();
                            return;
                        }
                        if (busy && pageIndex == 4 && columnIndex == 1)
                        {
                            battle.delay = 16;
                            if ((battle.flags2[battle.activeUnit] & 1) != 1)
                            {
                                battle.planCounter = 3;
                                battle.setMessage(battle.leaders[battle.activeUnit],
                                        "\u672c\u57ce\u65e0\u6b66\u5668\u5e97,\u65e0\u6cd5\u8d2d\u5165\u6b66\u5668");
                                return;
                            }
                            battle.markFirstCall();
                            return;
                        }
                        if (busy && pageIndex == 4 && columnIndex == 2)
                        {
                            battle.delay = 18;
                            if ((battle.flags2[battle.activeUnit] & 2) == 2)
                            {
                                battle.menuCursor = 0;
                                for (byte k = 0; k < battle.memberCount[battle.activeUnit]; k++)
                                {
                                    // Only members with intelligence under 80 are offered.
                                    if (battle.animFrames[battle.groupUnits[battle.activeUnit][k]] < 80)
                                    {
                                        battle.mapObjects[battle.menuCursor++] = battle.groupUnits[battle.activeUnit][k];
                                    }
                                }
                                if (battle.menuCursor > 0)
                                {
                                    battle.active4 = false;
                                    battle.markFirstCall();
                                    return;
                                }
                                battle.setMessage(battle.leaders[battle.activeUnit],
                                        "\u672c\u57ce\u6b66\u5c06\u7686\u624d\u534e\u6a2a\u6ea2, \u65e0\u9700\u5b66\u4e60");
                                battle.planCounter = 3;
                                return;
                            }
                            battle.setMessage(battle.leaders[battle.activeUnit], "\u672c\u57ce\u65e0\u5b66\u5802,\u65e0\u6cd5\u4fee\u4e60\u667a\u529b");
                            battle.planCounter = 3;
                            return;
                        }
                        if (busy && pageIndex == 4 && columnIndex == 3)
                        {
                            battle.delay = 19;
                            if ((battle.flags2[battle.activeUnit] & 4) != 4)
                            {
                                battle.setMessage(battle.leaders[battle.activeUnit],
                                        "\u672c\u57ce\u65e0\u533b\u9662,\u65e0\u6cd5\u6cbb\u7597\u6b66\u5c06");
                                battle.planCounter = 3;
                                return;
                            }
                            battle.menuCursor = 0;
                            for (byte k = 0; k < battle.memberCount[battle.activeUnit]; k++)
                            {
                                // Only members below their maxEnergy are offered, and the city
                                // needs at least 50 gold.
                                if (battle.energy[battle.groupUnits[battle.activeUnit][k]] < battle.maxEnergy[battle.groupUnits[battle.activeUnit][k]])
                                {
                                    battle.mapObjects[battle.menuCursor++] = battle.groupUnits[battle.activeUnit][k];
                                }
                            }
                            if (battle.menuCursor > 0)
                            {
                                if (battle.attackPoints[battle.activeUnit] >= 50)
                                {
                                    battle.active4 = false;
                                    battle.markFirstCall();
                                    return;
                                }
                                battle.setMessage(battle.leaders[battle.activeUnit], "\u8d44\u8d22\u4e0d\u8db3");
                                battle.planCounter = 3;
                                return;
                            }
                            battle.setMessage(battle.leaders[battle.activeUnit], "\u5c06\u58eb\u5747\u9f99\u7cbe\u864e\u731b!");
                            battle.planCounter = 3;
                            return;
                        }
                        if (busy && pageIndex == 5 && columnIndex == 0)
                        {
                            battle.setPhase((byte) 22);
                            return;
                        }
                        if (busy && pageIndex == 5 && columnIndex == 1)
                        {
                            battle.setPhase((byte) 23);
                            return;
                        }
                        if (busy && pageIndex == 5 && columnIndex == 2)
                        {
                            setScreen((byte) 24);
                            return;
                        }
                        if (busy && pageIndex == 5 && columnIndex == 3)
                        {
                            app.exit();
                            return;
                        }
                        break;
                    case 32:
                        // Back leaves column mode first. Outside it, back passes delay,
                        // the code of the last command chosen, to setPhase.
                        if (busy)
                        {
                            busy = false;
                            return;
                        }
                        battle.setPhase(battle.delay);
                        break;
                    default:
                        return;
                }
                return;
            }
            case 7:
            {
                switch (keyAction)
                {
                    case 1:
                        if (!confirming && !selectedGeneral && selectedIndex > 0)
                        {
                            selectedIndex--;
                            return;
                        }
                        break;
                    case 2:
                    {
                        byte lastRow;
                        // Last reachable row on this page. With 23 items on 3 pages, pages 0 and 1
                        // stop at row 9 and page 2 stops at row 3, which is index 23, the confirm
                        // row. A single page reaches row itemCount for the same reason.
                        if (pageCount == 1)
                        {
                            lastRow = itemCount;
                        }
                        else if (cityCount < pageCount - 1)
                        {
                            lastRow = 9;
                        }
                        else
                        {
                            lastRow = (byte) (itemCount % 10);
                        }
                        if (!confirming && !selectedGeneral && selectedIndex < lastRow)
                        {
                            selectedIndex++;
                            return;
                        }
                        break;
                    }
                    case 4:
                        if (selectedGeneral)
                        {
                            confirmIndex ^= 1;
                            return;
                        }
                        if (confirming)
                        {
                            choice ^= 1;
                            return;
                        }
                        if (cityCount > 0)
                        {
                            cityCount--;
                            selectedIndex = 0;
                            return;
                        }
                        break;
                    case 8:
                        if (selectedGeneral)
                        {
                            confirmIndex ^= 1;
                            return;
                        }
                        if (confirming)
                        {
                            choice ^= 1;
                            return;
                        }
                        if (cityCount < pageCount - 1)
                        {
                            cityCount++;
                            selectedIndex = 0;
                            return;
                        }
                        break;
                    case 16:
                    {
                        // While the general prompt is open, left and right flip confirmIndex, and
                        // confirm answers with it: 0 or 1.
                        if (selectedGeneral)
                        {
                            if (confirmIndex == 0)
                            {
                                battle.moveOption(0);
                                return;
                            }
                            battle.moveOption(1);
                            return;
                        }
                        // Lists are paged ten rows at a time, so row 3 on page 2 is index 23.
                        // Index itemCount is the extra row after the last item and acts as the
                        // confirm row.
                        int index = selectedIndex + cityCount * 10;
                        if (battle.finished2)
                        {
                            if (!confirming && index < itemCount)
                            {
                                // Single selection keeps the chosen line value in actionType, with
                                // 0 meaning nothing is chosen. Picking the chosen line again
                                // unmarks it, and picking another line moves the mark. Line values
                                // must therefore be above 0 to be selectable.
                                if (actionType > 0)
                                {
                                    battle.unitAvailable[actionType] = false;
                                    if (lineValues[index] != actionType)
                                    {
                                        battle.unitAvailable[lineValues[index]] = true;
                                        actionType = lineValues[index];
                                        break;
                                    }
                                    actionType = 0;
                                    break;
                                }
                                actionType = lineValues[index];
                                battle.unitAvailable[actionType] = true;
                                break;
                            }
                            if (confirming)
                            {
                                battle.isColumnVisible(choice);
                                break;
                            }
                            // The confirm row works only once something is chosen. A prompt that
                            // cannot be cancelled finishes at once with the current choice and
                            // skips the yes/no step.
                            if (index == itemCount && actionType > 0)
                            {
                                if (!battle.dirty)
                                {
                                    battle.isColumnVisible(choice);
                                    break;
                                }
                                confirming = true;
                            }
                            return;
                        }
                        // Multi selection toggles the mark, and selectedCount tracks how many
                        // lines are marked. The confirm row needs at least one.
                        if (!confirming && index < itemCount)
                        {
                            if (!battle.unitAvailable[lineValues[index]])
                            {
                                battle.unitAvailable[lineValues[index]] = true;
                                selectedCount++;
                                break;
                            }
                            battle.unitAvailable[lineValues[index]] = false;
                            selectedCount--;
                            break;
                        }
                        if (confirming)
                        {
                            battle.adjustMenuDepth(choice);
                            break;
                        }
                        if (index == itemCount && selectedCount > 0)
                        {
                            confirming = true;
                        }
                        return;
                    }
                    case 32:
                        // Back does nothing unless the prompt is cancelable. It then answers 1 to
                        // whichever prompt is open.
                        if (battle.dirty)
                        {
                            if (selectedGeneral)
                            {
                                battle.moveOption(1);
                                return;
                            }
                            if (battle.finished2)
                            {
                                battle.isColumnVisible(1);
                                return;
                            }
                            battle.adjustMenuDepth(1);
                        }
                        break;
                    default:
                        return;
                }
                return;
            }
            case 8:
            {
                switch (keyAction)
                {
                    case 1:
                        if (active && !confirming)
                        {
                            if (resultFlag)
                            {
                                if (slotCount > 0)
                                {
                                    slotCount--;
                                    return;
                                }
                                break;
                            }
                            incrementDigit(dataRows[slotCount + cityCount * 10], amountIndex);
                            // A general may hold at most the free reserve plus what he already had
                            // before this edit, and never more than 1000. For example, a reserve
                            // of 300 and a row that held 200 give a limit of 500.
                            int limit = amount + cityType;
                            if (limit > 1000)
                            {
                                limit = 1000;
                            }
                            if (exceedsValue(limit, dataRows[slotCount + cityCount * 10]))
                            {
                                decrementDigit(dataRows[slotCount + cityCount * 10], amountIndex);
                            }
                            // Moves the change in this row out of the reserve. If the row went
                            // from 200 to 210, a reserve of 300 drops to 290. If the digit was
                            // rolled back, the difference is 0 and nothing moves.
                            amount -= (short) (decodeValue(dataRows[slotCount + cityCount * 10]) - cityType);
                            // From here on, cityType holds the row's current value, so the next
                            // digit step measures its change from this value.
                            cityType = decodeValue(dataRows[slotCount + cityCount * 10]);
                            return;
                        }
                        // Recruiting is offered only while the reserve is under 9900.
                        if (!confirming && battle.attacks2[battle.activeUnit] < 9900)
                        {
                            incrementDigit(amountBuf, amountIndex);
                            // Limited by free space, five soldiers per gold, and population.
                            int limit = 9900 - battle.attacks2[battle.activeUnit];
                            if (limit > battle.attackPoints[battle.activeUnit] * 5)
                            {
                                limit = battle.attackPoints[battle.activeUnit] * 5;
                            }
                            if (limit > battle.experience[battle.activeUnit])
                            {
                                limit = battle.experience[battle.activeUnit];
                            }
                            // The digit step is undone whenever the typed number would pass the
                            // limit, so amountBuf never holds more than the city can pay for,
                            // house or draw from its population.
                            if (exceedsValue(limit, amountBuf))
                            {
                                decrementDigit(amountBuf, amountIndex);
                                return;
                            }
                        }
                        break;
                    case 2:
                        if (active && !confirming)
                        {
                            if (resultFlag)
                            {
                                int lastRow;
                                if (pageCount == 1)
                                {
                                    lastRow = battle.memberCount[battle.activeUnit];
                                }
                                else if (cityCount < pageCount - 1)
                                {
                                    lastRow = 9;
                                }
                                else
                                {
                                    // Same paging rule as the selection screen. The last page may
                                    // reach row memberCount % 10, which is the confirm row.
                                    lastRow = battle.memberCount[battle.activeUnit] % 10;
                                }
                                if (slotCount < lastRow)
                                {
                                    slotCount++;
                                    return;
                                }
                                break;
                            }
                            decrementDigit(dataRows[slotCount + cityCount * 10], amountIndex);
                            // Reserve after the decrement, for example 300 - 190 + 200 = 310. The
                            // step is kept only when the reserve stays within 0..9900 and the row
                            // stays at or below 1000. Otherwise the digit is restored and nothing
                            // else changes.
                            short remaining = (short) (amount - decodeValue(dataRows[slotCount + cityCount * 10]) + cityType);
                            if (remaining <= 9900
                                    && decodeValue(dataRows[slotCount + cityCount * 10]) <= 1000 && remaining >= 0)
                            {
                                amount = remaining;
                                cityType = decodeValue(dataRows[slotCount + cityCount * 10]);
                                return;
                            }
                            incrementDigit(dataRows[slotCount + cityCount * 10], amountIndex);
                            return;
                        }
                        if (!confirming && battle.attacks2[battle.activeUnit] < 9900)
                        {
                            decrementDigit(amountBuf, amountIndex);
                            // Same three limits as when raising a digit. The step is undone if the
                            // result does not fit.
                            int limit = 9900 - battle.attacks2[battle.activeUnit];
                            if (limit > battle.attackPoints[battle.activeUnit] * 5)
                            {
                                limit = battle.attackPoints[battle.activeUnit] * 5;
                            }
                            if (limit > battle.experience[battle.activeUnit])
                            {
                                limit = battle.experience[battle.activeUnit];
                            }
                            if (exceedsValue(limit, amountBuf))
                            {
                                incrementDigit(amountBuf, amountIndex);
                                return;
                            }
                        }
                        break;
                    case 4:
                        if (active)
                        {
                            if (amountEditing)
                            {
                                amountIndex = incrementLevel(amountIndex);
                            }
                            else if (cityCount > 0)
                            {
                                cityCount--;
                                slotCount = 0;
                            }
                            if (confirming)
                            {
                                choice ^= 1;
                                return;
                            }
                            break;
                        }
                        if (confirming)
                        {
                            choice ^= 1;
                            return;
                        }
                        amountIndex = incrementLevel(amountIndex);
                        return;
                    case 8:
                        if (active)
                        {
                            if (amountEditing)
                            {
                                amountIndex = decrementLevel(amountIndex);
                            }
                            else if (cityCount < pageCount - 1)
                            {
                                cityCount++;
                                slotCount = 0;
                            }
                            if (confirming)
                            {
                                choice ^= 1;
                                return;
                            }
                            break;
                        }
                        if (confirming)
                        {
                            choice ^= 1;
                            return;
                        }
                        amountIndex = decrementLevel(amountIndex);
                        return;
                    case 16:
                        if (active)
                        {
                            // The row just past the last general is the confirm row, reached when
                            // slot plus page offset equals memberCount.
                            if (!confirming && slotCount + cityCount * 10 == battle.memberCount[battle.activeUnit])
                            {
                                confirming = true;
                                return;
                            }
                            if (confirming)
                            {
                                if (choice == 0)
                                {
                                    // Choice 0 writes every row back to its general and rebuilds
                                    // unitScores as their sum, so the total always matches the
                                    // rows. Any other choice writes nothing, and the screen is
                                    // finished with 0 either way.
                                    battle.unitScores[battle.activeUnit] = 0;
                                    for (byte k = 0; k < battle.memberCount[battle.activeUnit]; k++)
                                    {
                                        battle.attacks[battle.groupUnits[battle.activeUnit][k]] = decodeValue(dataRows[k]);
                                        battle.unitScores[battle.activeUnit] += battle.attacks[battle.groupUnits[battle.activeUnit][k]];
                                    }
                                    battle.attacks2[battle.activeUnit] = amount;
                                }
                                battle.getStatusMessage(0);
                                return;
                            }
                            // First confirm on a general's row starts digit editing and records
                            // the row's value in cityType. Up and down then measure their change
                            // against that value.
                            if (!amountEditing)
                            {
                                amountEditing = true;
                                resultFlag = false;
                                cityType = decodeValue(dataRows[slotCount + cityCount * 10]);
                                return;
                            }
                            // Second confirm ends editing and goes back to moving between rows,
                            // with the digit cursor reset to 0.
                            amountIndex = 0;
                            amountEditing = false;
                            resultFlag = true;
                            return;
                        }
                        if (!confirming)
                        {
                            confirming = true;
                            return;
                        }
                        if (choice == 0)
                        {
                            // Recruitment is applied here, before the distribution step. Both keys
                            // in distribution mode later finish with 0.
                            short recruited = decodeValue(amountBuf);
                            byte city = battle.activeUnit;
                            battle.attacks2[city] += recruited;
                            // Costs one gold per five soldiers, rounded up, so 12 recruits cost 3
                            // gold. This matches the gold * 5 limit used while typing.
                            battle.attackPoints[city] -= (recruited + 4) / 5;
                            battle.experience[city] -= recruited;
                            amountIndex = 0;
                            // Switches the same screen into distribution mode. Every general's row
                            // is loaded from his current troops, and amount starts from the
                            // reserve, which already includes the new recruits.
                            active = true;
                            confirming = false;
                            for (byte k = 0; k < battle.memberCount[battle.activeUnit]; k++)
                            {
                                dataRows[k] = encodeValue(battle.attacks[battle.groupUnits[battle.activeUnit][k]]);
                            }
                            amount = battle.attacks2[battle.activeUnit];
                            return;
                        }
                        battle.getStatusMessage(1);
                        return;
                    case 32:
                        // In distribution mode the recruits are already applied, so back passes 0.
                        // Before recruiting, back passes 1.
                        if (active)
                        {
                            battle.getStatusMessage(0);
                            return;
                        }
                        battle.getStatusMessage(1);
                        break;
                    default:
                        return;
                }
                return;
            }
            case 9:
            {
                // Any key after the all-zero notice only dismisses it and returns to row 0 without
                // confirming.
                if (awaitingConfirm && keyAction > 0)
                {
                    awaitingConfirm = false;
                    confirming = false;
                    selectedIndex = 0;
                    return;
                }
                switch (keyAction)
                {
                    case 1:
                        // Rows 0 to 2 hold the three amounts in affectedCities, and row 3 is the
                        // confirm row. Moving up from row 3 leaves confirm mode.
                        if (selectedIndex == 3)
                        {
                            confirming = false;
                        }
                        if (!amountEditing && !confirming)
                        {
                            if (selectedIndex > 0)
                            {
                                selectedIndex--;
                            }
                            // amountBuf always mirrors the row under the cursor, so editing starts
                            // from that row's stored value.
                            amountBuf = encodeValue(affectedCities[selectedIndex]);
                            return;
                        }
                        if (amountEditing)
                        {
                            incrementDigit(amountBuf, amountIndex);
                            // Each row's amount is limited by the matching entry of affectedCount.
                            // A step that would pass it is undone.
                            if (exceedsValue(affectedCount[selectedIndex], amountBuf))
                            {
                                decrementDigit(amountBuf, amountIndex);
                                return;
                            }
                        }
                        break;
                    case 2:
                        if (!amountEditing && !confirming)
                        {
                            if (selectedIndex < 3)
                            {
                                selectedIndex++;
                            }
                            if (selectedIndex == 3)
                            {
                                confirming = true;
                                return;
                            }
                            amountBuf = encodeValue(affectedCities[selectedIndex]);
                            return;
                        }
                        if (amountEditing)
                        {
                            decrementDigit(amountBuf, amountIndex);
                            if (exceedsValue(affectedCount[selectedIndex], amountBuf))
                            {
                                incrementDigit(amountBuf, amountIndex);
                                return;
                            }
                        }
                        break;
                    case 4:
                        // Here amountIndex runs from 0 to 3, and left raises it.
                        if (!confirming && amountIndex < 3)
                        {
                            amountIndex++;
                        }
                        if (confirming)
                        {
                            choice ^= 1;
                            return;
                        }
                        break;
                    case 8:
                        if (!confirming && amountIndex > 0)
                        {
                            amountIndex--;
                        }
                        if (confirming)
                        {
                            choice ^= 1;
                            return;
                        }
                        break;
                    case 16:
                        if (!confirming)
                        {
                            // Confirm alternates between loading the row's value into amountBuf
                            // and storing the edited buffer back into affectedCities.
                            if (amountEditing)
                            {
                                affectedCities[selectedIndex] = decodeValue(amountBuf);
                            }
                            else
                            {
                                amountBuf = encodeValue(affectedCities[selectedIndex]);
                            }
                            amountEditing = !amountEditing;
                            return;
                        }
                        // Choice 0 with all three amounts at 0 does not finish. It sets
                        // awaitingConfirm, and the next key clears it and returns to row 0.
                        if (choice == 0)
                        {
                            boolean hasValue = false;
                            for (byte k = 0; k < 3; k++)
                            {
                                if (affectedCities[k] > 0)
                                {
                                    hasValue = true;
                                    break;
                                }
                            }
                            if (hasValue)
                            {
                                battle.applyCost(0, affectedCities);
                                return;
                            }
                            awaitingConfirm = true;
                            return;
                        }
                        battle.applyCost(1, affectedCities);
                        break;
                    default:
                        return;
                }
                return;
            }
            case 10:
                // Any key closes the message. Screen 11 does the same, then goes on to the gold
                // entry below.
                if (keyAction > 0)
                {
                    battle.buildEventMessage();
                    return;
                }
                return;
            case 11:
                if (keyAction > 0)
                {
                    battle.buildEventMessage();
                }
                break;
            case 12:
                break;
            case 13:
            {
                // Yes/no prompt: left and right flip the choice, confirm sends it, and back
                // answers 1.
                switch (keyAction)
                {
                    case 4:
                    case 8:
                        choice ^= 1;
                        return;
                    case 16:
                        battle.moveCursor(choice);
                        return;
                    case 32:
                        battle.moveCursor(1);
                        break;
                    default:
                        break;
                }
                return;
            }
            case 14:
            {
                switch (keyAction)
                {
                    case 1:
                        // Two amounts are edited here. selectedIndex 0 is pendingAction and 1 is
                        // argB, each limited by its affectedCount entry.
                        if (amountEditing)
                        {
                            incrementDigit(amountBuf, amountIndex);
                            if (exceedsValue(affectedCount[selectedIndex], amountBuf))
                            {
                                decrementDigit(amountBuf, amountIndex);
                                return;
                            }
                            break;
                        }
                        // Outside editing, up selects the first amount or, when confirming, leaves
                        // confirm mode with choice reset to 0.
                        if (!confirming)
                        {
                            selectedIndex = 0;
                            return;
                        }
                        if (confirming)
                        {
                            confirming = false;
                            choice = 0;
                            return;
                        }
                        break;
                    case 2:
                        if (amountEditing)
                        {
                            decrementDigit(amountBuf, amountIndex);
                            if (exceedsValue(affectedCount[selectedIndex], amountBuf))
                            {
                                incrementDigit(amountBuf, amountIndex);
                                return;
                            }
                            break;
                        }
                        // Down from the amounts enters confirm mode.
                        if (!confirming)
                        {
                            confirming = true;
                            return;
                        }
                        break;
                    case 4:
                        if (amountEditing)
                        {
                            amountIndex = incrementLevel(amountIndex);
                            return;
                        }
                        if (!confirming && !selectedGeneral)
                        {
                            selectedIndex = 0;
                            return;
                        }
                        choice ^= 1;
                        return;
                    case 8:
                        if (amountEditing)
                        {
                            amountIndex = decrementLevel(amountIndex);
                            return;
                        }
                        if (!confirming && !selectedGeneral)
                        {
                            selectedIndex = 1;
                            return;
                        }
                        choice ^= 1;
                        return;
                    case 16:
                        if (confirming)
                        {
                            // A non-zero choice finishes the trade with 1. Choice 0 falls through
                            // to finish with 0.
                            if (choice != 0)
                            {
                                battle.applyMove(pendingAction, argB, 1);
                                return;
                            }
                        }
                        else
                        {
                            if (!confirming)
                            {
                                // Confirm alternates between loading the selected amount into
                                // amountBuf, with the cursor on digit 0, and storing the buffer
                                // back.
                                if (amountEditing)
                                {
                                    if (selectedIndex == 0)
                                    {
                                        pendingAction = decodeValue(amountBuf);
                                    }
                                    else
                                    {
                                        argB = decodeValue(amountBuf);
                                    }
                                }
                                else
                                {
                                    if (selectedIndex == 0)
                                    {
                                        amountBuf = encodeValue(pendingAction);
                                    }
                                    else
                                    {
                                        amountBuf = encodeValue(argB);
                                    }
                                    amountIndex = 0;
                                }
                                amountEditing = !amountEditing;
                                return;
                            }
                            if (!confirming)
                            {
                                break;
                            }
                            confirming = false;
                            if (choice == 0)
                            {
                                if (selectedIndex == 0)
                                {
                                    pendingAction = decodeValue(amountBuf);
                                }
                                else
                                {
                                    argB = decodeValue(amountBuf);
                                }
                                battle.applyMove(pendingAction, argB, 0);
                                return;
                            }
                        }
                        // Reached when confirming with choice 0.
                        battle.applyMove(pendingAction, argB, 0);
                        break;
                    default:
                        return;
                }
                return;
            }
            case 15:
            {
                switch (keyAction)
                {
                    case 1:
                        if (!confirming && selectedIndex > 0)
                        {
                            // Shows the portrait of the ruler of the alliance target under the
                            // cursor. The old image is dropped first.
                            images[0] = null;
                            selectedIndex--;
                            short portrait = battle.bonus2[battle.unitIds[battle.menuLabels[selectedIndex]]];
                            images[0] = createAvatar(portrait);
                            return;
                        }
                        break;
                    case 2:
                        // selectedIndex stays within 0..allianceCount-1.
                        if (!confirming && selectedIndex < battle.allianceCount - 1)
                        {
                            images[0] = null;
                            selectedIndex++;
                            short portrait = battle.bonus2[battle.unitIds[battle.menuLabels[selectedIndex]]];
                            images[0] = createAvatar(portrait);
                            return;
                        }
                        break;
                    case 4:
                    case 8:
                        if (confirming)
                        {
                            choice ^= 1;
                            return;
                        }
                        break;
                    case 16:
                        if (confirming)
                        {
                            // Confirm first asks yes or no, then passes the chosen target and
                            // choice. Back declines with 1.
                            battle.confirmIndex(battle.menuLabels[selectedIndex], choice);
                            return;
                        }
                        confirming = true;
                        return;
                    case 32:
                        battle.confirmIndex(battle.menuLabels[selectedIndex], 1);
                        break;
                    default:
                        return;
                }
                return;
            }
            case 16:
                handleStatKey();
                return;
            case 17:
            {
                switch (keyAction)
                {
                    case 1:
                        if (!confirming && selectedIndex > 0)
                        {
                            selectedIndex--;
                            return;
                        }
                        break;
                    case 2:
                        // Options grid: four categories by left and right, rows 0..3 by up and
                        // down. Changing category resets the row.
                        if (!confirming && selectedIndex < 3)
                        {
                            selectedIndex++;
                            return;
                        }
                        break;
                    case 4:
                        if (!confirming && category > 0)
                        {
                            category--;
                            selectedIndex = 0;
                            return;
                        }
                        if (confirming)
                        {
                            choice ^= 1;
                            return;
                        }
                        break;
                    case 8:
                        if (!confirming && category < 3)
                        {
                            category++;
                            selectedIndex = 0;
                            return;
                        }
                        if (confirming)
                        {
                            choice ^= 1;
                            return;
                        }
                        break;
                    case 16:
                        if (!confirming)
                        {
                            confirming = true;
                            return;
                        }
                        // Choice 0 applies the option. Otherwise the screen goes back to the game
                        // when isPlayerTurn is set, or leaves through moveMenuCursor(1).
                        if (choice == 0)
                        {
                            executeOrder();
                            return;
                        }
                        if (isPlayerTurn)
                        {
                            battle.phase2 = 2;
                            return;
                        }
                        battle.moveMenuCursor(1);
                        return;
                    case 32:
                        if (isPlayerTurn)
                        {
                            battle.phase2 = 2;
                            return;
                        }
                        battle.moveMenuCursor(1);
                        break;
                    default:
                        return;
                }
                return;
            }
            case 18:
                handleSaveMenu();
                return;
            case 23:
            {
                // Once all texts are shown, or a skip was requested, the next key ends the game.
                if (exiting || isSpecialStrike)
                {
                    exiting = false;
                    battle.phase2 = 1;
                    app.exit();
                }
                // Shows the seven closing texts one per key press.
                if (formationSize < 7)
                {
                    hintText = battle.narrativeTexts[formationSize][battle.exportBuffer[formationSize]];
                    statusText = hintText;
                    formationSize++;
                    return;
                }
                exiting = true;
                return;
            }
            case 24:
                handleKeyPress();
                return;
            case 26:
                handleKey();
                return;
            default:
                return;
        }
        // Screens 11 and 12: entering a gold amount.
        if (awaitingConfirm)
        {
            awaitingConfirm = false;
            confirming = false;
            amountEditing = true;
            return;
        }
        switch (keyAction)
        {
            case 1:
                if (amountEditing)
                {
                    incrementDigit(amountBuf, amountIndex);
                    // The typed gold is limited to the smaller of the city's gold and 100.
                    short limit = battle.attackPoints[battle.activeUnit];
                    if (limit > 100)
                    {
                        limit = 100;
                    }
                    if (exceedsValue(limit, amountBuf))
                    {
                        decrementDigit(amountBuf, amountIndex);
                        return;
                    }
                    return;
                }
                confirming = false;
                return;
            case 2:
                if (amountEditing)
                {
                    decrementDigit(amountBuf, amountIndex);
                    short limit = battle.attackPoints[battle.activeUnit];
                    if (limit > 100)
                    {
                        limit = 100;
                    }
                    if (exceedsValue(limit, amountBuf))
                    {
                        incrementDigit(amountBuf, amountIndex);
                        return;
                    }
                    return;
                }
                confirming = true;
                return;
            case 4:
                if (amountEditing)
                {
                    amountIndex = incrementLevel(amountIndex);
                    return;
                }
                if (!confirming)
                {
                    selectedIndex = 0;
                    return;
                }
                if (confirming)
                {
                    choice ^= 1;
                    return;
                }
                break;
            case 8:
                if (amountEditing)
                {
                    amountIndex = decrementLevel(amountIndex);
                    return;
                }
                // The second option is reachable only when the city has treasures. Moving to it
                // zeroes goldReward.
                if (!confirming)
                {
                    if (battle.cellTerrain[battle.activeUnit] > 0)
                    {
                        selectedIndex = 1;
                        goldReward = 0;
                        amountBuf = encodeValue(goldReward);
                        return;
                    }
                    break;
                }
                if (confirming)
                {
                    choice ^= 1;
                    return;
                }
                break;
            case 16:
                // On the gold row, confirm toggles editing and reads the buffer into goldReward on
                // both edges, so the hint always shows the current amount.
                if (selectedIndex == 0)
                {
                    amountEditing = !amountEditing;
                    amountIndex = 0;
                    goldReward = decodeValue(amountBuf);
                    setHint(new StringBuffer().append("gold:").append(goldReward).toString());
                }
                if (confirming)
                {
                    if (awaitingConfirm)
                    {
                        awaitingConfirm = false;
                        confirming = false;
                        return;
                    }
                    if (choice == 0)
                    {
                        if (selectedIndex == 0)
                        {
                            // Zero gold is not applied. A notice is raised, and the next key
                            // reopens editing.
                            if (goldReward == 0)
                            {
                                awaitingConfirm = true;
                                return;
                            }
                            awaitingConfirm = false;
                            battle.applyResourceChange(goldReward, 0);
                            setHint("go here");
                            return;
                        }
                        // The second option applies a fixed 200.
                        battle.applyResourceChange((short) 200, 0);
                        return;
                    }
                    // Choice 1 and back both apply nothing and pass 1.
                    battle.applyResourceChange((short) 0, 1);
                    return;
                }
                break;
            case 32:
                battle.applyResourceChange((short) 0, 1);
                break;
            default:
                return;
        }
    }
}
