package game;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Key handling for the strategy-layer screens. The screen byte selects which menu reads keyAction,
 * and most actions are handed to raceNames.
 */
public final class BattleCanvas extends GameCanvas implements CommandListener
{
    private byte screen;
    private boolean refreshFlag;
    private Image[] images;
    private Image cursorImage;
    private Image panelImage;
    private Image headerImage;
    private Image backgroundImage;
    private Image bannerImage;
    private Image auxImage;
    public byte keyAction;
    public BattleThread raceNames;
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
    public byte phase;
    private short secondAmount;
    private short firstAmount;
    public short viewX;
    public short viewY;
    public boolean ready;
    private boolean blink;
    public byte tick;
    public boolean menuVisible;
    public boolean mapVisible;
    public boolean dialogVisible;
    public boolean paused;
    public boolean returnToGame;
    private boolean skipRequested;
    private boolean sequenceDone;
    private byte seqIndex;
    private int scrollX;
    private int scrollY;
    public String[] lines;
    public byte[][] lineData;

    // Key codes: 1 up, 2 down, 4 left, 8 right, 16 confirm, 32 back.
    public final void handleKey2()
    {
        // Only screens 11 and 12 leave this switch and reach the gold-entry handling after it.
        // Every other case returns, and breaks inside their inner switches land on a return.
        switch (screen)
        {
            case 4:
                handleMenuKey();
                return;
            case 5:
            {
                // While general info is shown, any key closes it.
                if (selectedGeneral && keyAction > 0)
                {
                    raceNames.closeGeneralInfo();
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
                                images[2] = createAvatar(raceNames.groupUnits[raceNames.viewedCity][selectedIndex]);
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
                            if (selectedIndex < raceNames.memberCount[raceNames.viewedCity])
                            {
                                images[2] = null;
                                images[2] = createAvatar(raceNames.groupUnits[raceNames.viewedCity][selectedIndex]);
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
                            raceNames.closeGeneralInfo();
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
                raceNames.closeGeneralInfo();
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
                            raceNames.pendingAction2 = 1;
                            // Needs at least one adjacent unit in the same group as the active
                            // unit. Otherwise a message is shown instead of the selection.
                            for (byte k = 0; k < raceNames.adjacencyCounts[raceNames.activeUnit]; k++)
                            {
                                if (raceNames.unitGroup[raceNames.adjacency[raceNames.activeUnit][k]] == raceNames.unitGroup[raceNames.activeUnit])
                                {
                                    raceNames.singleSelect = false;
                                    raceNames.markFirstCall();
                                    return;
                                }
                            }
                            raceNames.planCounter = 6;
                            raceNames.setMessage(raceNames.commandCosts[raceNames.activeUnit], "\u5f53\u524d\u65e0\u53ef\u79fb\u52a8\u7684\u57ce!");
                            return;
                        }
                        if (busy && pageIndex == 0 && columnIndex == 1)
                        {
                            raceNames.pendingAction2 = 3;
                            byte k;
                            // Looks for an adjacent unit whose group is neither the player's ruler
                            // nor ruled by any entry of allyGroups. The loop breaks with k below
                            // the count as soon as one is found.
                            for (k = 0; k < raceNames.adjacencyCounts[raceNames.activeUnit]; k++)
                            {
                                byte neighbor = raceNames.adjacency[raceNames.activeUnit][k];
                                if (raceNames.unitGroup[neighbor] != raceNames.factionRulers[raceNames.playerIndex])
                                {
                                    // A neighbour ruled by no ally can be attacked.
                                    byte ally;
                                    for (ally = 0; ally < raceNames.numBandits
                                            && raceNames.factionRulers[raceNames.allyGroups[ally]] != raceNames.unitGroup[neighbor]; ally++)
                                    {
                                    }
                                    if (ally >= raceNames.numBandits)
                                    {
                                        break;
                                    }
                                }
                            }
                            // k reaching the adjacency count means no neighbour qualified.
                            if (k < raceNames.adjacencyCounts[raceNames.activeUnit])
                            {
                                raceNames.singleSelect = false;
                                raceNames.markFirstCall();
                                return;
                            }
                            raceNames.setMessage(raceNames.commandCosts[raceNames.activeUnit], "\u5f53\u524d\u65e0\u53ef\u6218\u4e89\u57ce\u5e02!");
                            raceNames.planCounter = 8;
                            return;
                        }
                        if (busy && pageIndex == 0 && columnIndex == 2)
                        {
                            raceNames.setPhase((byte) 2);
                            return;
                        }
                        if (busy && pageIndex == 0 && columnIndex == 3)
                        {
                            raceNames.pendingAction2 = 12;
                            for (byte k = 0; k < raceNames.adjacencyCounts[raceNames.activeUnit]; k++)
                            {
                                if (raceNames.unitGroup[raceNames.adjacency[raceNames.activeUnit][k]] == raceNames.unitGroup[raceNames.activeUnit])
                                {
                                    raceNames.markFirstCall();
                                    return;
                                }
                            }
                            raceNames.planCounter = 3;
                            raceNames.setMessage(raceNames.commandCosts[raceNames.activeUnit], "\u5f53\u524d\u65e0\u53ef\u8f93\u9001\u7684\u57ce!");
                            return;
                        }
                        if (busy && pageIndex == 1 && columnIndex == 0)
                        {
                            raceNames.setPhase((byte) 6);
                            return;
                        }
                        if (busy && pageIndex == 1 && columnIndex == 1)
                        {
                            raceNames.pendingAction2 = 7;
                            // A unit with 10 members is refused here.
                            if (raceNames.memberCount[raceNames.activeUnit] == 10)
                            {
                                raceNames.setMessage(raceNames.commandCosts[raceNames.activeUnit], "\u672c\u57ce\u7f6e\u540f\u5df2\u8db3!");
                                raceNames.planCounter = 4;
                                return;
                            }
                            // No hidden generals means nothing to offer. Otherwise they are copied
                            // into candidates for selection.
                            if (raceNames.hiddenCount[raceNames.activeUnit] == 0)
                            {
                                raceNames.setMessage(raceNames.commandCosts[raceNames.activeUnit], "\u91ce\u65e0\u9057\u8d24!");
                                raceNames.planCounter = 4;
                                return;
                            }
                            raceNames.selectionDone = false;
                            raceNames.candidateCount = raceNames.hiddenCount[raceNames.activeUnit];
                            for (byte k = 0; k < raceNames.candidateCount; k++)
                            {
                                raceNames.candidates[k] = raceNames.hiddenGenerals[raceNames.activeUnit][k];
                            }
                            raceNames.markFirstCall();
                            return;
                        }
                        if (busy && pageIndex == 1 && columnIndex == 2)
                        {
                            raceNames.pendingAction2 = 8;
                            raceNames.candidateCount = 0;
                            for (byte k = 0; k < raceNames.memberCount[raceNames.activeUnit]; k++)
                            {
                                // Only members with loyalty under 90 are offered.
                                if (raceNames.loyalty[raceNames.groupUnits[raceNames.activeUnit][k]] < 90)
                                {
                                    raceNames.candidates[raceNames.candidateCount++] = raceNames.groupUnits[raceNames.activeUnit][k];
                                }
                            }
                            if (raceNames.candidateCount > 0)
                            {
                                raceNames.selectionDone = false;
                                raceNames.markFirstCall();
                                return;
                            }
                            raceNames.planCounter = 3;
                            raceNames.setMessage(raceNames.commandCosts[raceNames.activeUnit], "\u540f\u58eb\u7686\u5fe0\u5fc3\u4e0d\u8d30!");
                            return;
                        }
                        if (busy && pageIndex == 1 && columnIndex == 3)
                        {
                            raceNames.pendingAction2 = 9;
                            // Refused when the active unit's group equals its commandCosts entry.
                            if (raceNames.unitGroup[raceNames.activeUnit] == raceNames.commandCosts[raceNames.activeUnit])
                            {
                                raceNames.setMessage(raceNames.unitGroup[raceNames.activeUnit], GameText.eventMessages[2][4]);
                                raceNames.planCounter = 2;
                                return;
                            }
                            raceNames.markFirstCall();
                            return;
                        }
                        if (busy && pageIndex == 2 && columnIndex == 0)
                        {
                            raceNames.pendingAction2 = 10;
                            // The checks and the selection run only when isPlayerTurn() is false.
                            // Otherwise only pendingAction2 is set.
                            if (!raceNames.isPlayerTurn())
                            {
                                // Refused when the value already equals 999. The three commands
                                // after this use 999 commerce, 99 defense and 990000 population in
                                // the same way.
                                if (raceNames.farmland[raceNames.activeUnit] == 999)
                                {
                                    raceNames.setMessage(raceNames.commandCosts[raceNames.activeUnit], GameText.eventMessages[3][2]);
                                    raceNames.planCounter = 4;
                                    return;
                                }
                                raceNames.developType = 0;
                                raceNames.planCounter = 0;
                                raceNames.markFirstCall();
                            }
                            return;
                        }
                        if (busy && pageIndex == 2 && columnIndex == 1)
                        {
                            raceNames.pendingAction2 = 11;
                            if (!raceNames.isPlayerTurn())
                            {
                                if (raceNames.commerce[raceNames.activeUnit] == 999)
                                {
                                    raceNames.setMessage(raceNames.commandCosts[raceNames.activeUnit], GameText.eventMessages[3][5]);
                                    raceNames.planCounter = 4;
                                    return;
                                }
                                raceNames.developType = 1;
                                raceNames.planCounter = 0;
                                raceNames.markFirstCall();
                            }
                            return;
                        }
                        if (busy && pageIndex == 2 && columnIndex == 2)
                        {
                            raceNames.pendingAction2 = 13;
                            if (!raceNames.isPlayerTurn())
                            {
                                if (raceNames.defense[raceNames.activeUnit] == 99)
                                {
                                    raceNames.setMessage(raceNames.commandCosts[raceNames.activeUnit], GameText.eventMessages[3][6]);
                                    raceNames.planCounter = 4;
                                    return;
                                }
                                raceNames.developType = 2;
                                raceNames.planCounter = 0;
                                raceNames.markFirstCall();
                            }
                            return;
                        }
                        if (busy && pageIndex == 2 && columnIndex == 3)
                        {
                            raceNames.pendingAction2 = 14;
                            if (!raceNames.isPlayerTurn())
                            {
                                if (raceNames.population[raceNames.activeUnit] == 990000)
                                {
                                    raceNames.setMessage(raceNames.commandCosts[raceNames.activeUnit], GameText.eventMessages[3][7]);
                                    raceNames.planCounter = 4;
                                    return;
                                }
                                raceNames.developType = 3;
                                raceNames.planCounter = 0;
                                raceNames.markFirstCall();
                            }
                            return;
                        }
                        if (busy && pageIndex == 3 && columnIndex == 0)
                        {
                            raceNames.pendingAction2 = 5;
                            raceNames.allianceCount = 0;
                            // Collects flags 1 to 7 that are set, are not the player, and are not
                            // already in allyGroups. These become allianceTargets.
                            for (byte k = 1; k <= 7; k++)
                            {
                                if (raceNames.flags[k] > 0 && raceNames.flags[k] != raceNames.playerIndex)
                                {
                                    byte ally;
                                    for (ally = 0; ally < raceNames.numBandits && raceNames.allyGroups[ally] != raceNames.flags[k]; ally++)
                                    {
                                    }
                                    if (ally >= raceNames.numBandits)
                                    {
                                        raceNames.allianceTargets[raceNames.allianceCount++] = raceNames.flags[k];
                                    }
                                }
                            }
                            // markFirstCall still runs after this message, even with no targets.
                            if (raceNames.allianceCount == 0)
                            {
                                raceNames.setMessage(raceNames.commandCosts[raceNames.activeUnit], "\u5df2\u4e0e\u6240\u6709\u52bf\u529b\u540c\u76df");
                                raceNames.planCounter = 4;
                            }
                            raceNames.markFirstCall();
                            return;
                        }
                        if (busy && pageIndex == 3 && columnIndex == 1)
                        {
                            raceNames.setPhase((byte) 20);
                            return;
                        }
                        if (busy && pageIndex == 3 && columnIndex == 2)
                        {
                            raceNames.pendingAction2 = 21;
                            if (raceNames.memberCount[raceNames.activeUnit] == 10)
                            {
                                raceNames.setMessage(raceNames.commandCosts[raceNames.activeUnit], "\u672c\u57ce\u7f6e\u540f\u5df2\u8db3!");
                                raceNames.planCounter = 5;
                                return;
                            }
                            raceNames.markFirstCall();
                            return;
                        }
                        if (busy && pageIndex == 3 && columnIndex == 3)
                        {
                            raceNames.setPhase((byte) 4);
                            return;
                        }
                        if (busy && pageIndex == 4 && columnIndex == 0)
                        {
                            raceNames.pendingAction2 = 15;
                            // Each shop command needs one bit of facilities: 8 here, then 1, 2 and
                            // 4 for the next three.
                            if ((raceNames.facilities[raceNames.activeUnit] & 8) != 8)
                            {
                                raceNames.planCounter = 2;
                                raceNames.setMessage(raceNames.commandCosts[raceNames.activeUnit],
                                        "\u672c\u57ce\u65e0\u7cae\u5e97,\u65e0\u6cd5\u4e70\u5356\u7cae\u8349");
                                return;
                            }
                            raceNames.markFirstCall();
                            return;
                        }
                        if (busy && pageIndex == 4 && columnIndex == 1)
                        {
                            raceNames.pendingAction2 = 16;
                            if ((raceNames.facilities[raceNames.activeUnit] & 1) != 1)
                            {
                                raceNames.planCounter = 3;
                                raceNames.setMessage(raceNames.commandCosts[raceNames.activeUnit],
                                        "\u672c\u57ce\u65e0\u6b66\u5668\u5e97,\u65e0\u6cd5\u8d2d\u5165\u6b66\u5668");
                                return;
                            }
                            raceNames.markFirstCall();
                            return;
                        }
                        if (busy && pageIndex == 4 && columnIndex == 2)
                        {
                            raceNames.pendingAction2 = 18;
                            if ((raceNames.facilities[raceNames.activeUnit] & 2) == 2)
                            {
                                raceNames.candidateCount = 0;
                                for (byte k = 0; k < raceNames.memberCount[raceNames.activeUnit]; k++)
                                {
                                    // Only members with intelligence under 80 are offered.
                                    if (raceNames.intelligence[raceNames.groupUnits[raceNames.activeUnit][k]] < 80)
                                    {
                                        raceNames.candidates[raceNames.candidateCount++] = raceNames.groupUnits[raceNames.activeUnit][k];
                                    }
                                }
                                if (raceNames.candidateCount > 0)
                                {
                                    raceNames.selectionDone = false;
                                    raceNames.markFirstCall();
                                    return;
                                }
                                raceNames.setMessage(raceNames.commandCosts[raceNames.activeUnit],
                                        "\u672c\u57ce\u6b66\u5c06\u7686\u624d\u534e\u6a2a\u6ea2, \u65e0\u9700\u5b66\u4e60");
                                raceNames.planCounter = 3;
                                return;
                            }
                            raceNames.setMessage(raceNames.commandCosts[raceNames.activeUnit], "\u672c\u57ce\u65e0\u5b66\u5802,\u65e0\u6cd5\u4fee\u4e60\u667a\u529b");
                            raceNames.planCounter = 3;
                            return;
                        }
                        if (busy && pageIndex == 4 && columnIndex == 3)
                        {
                            raceNames.pendingAction2 = 19;
                            if ((raceNames.facilities[raceNames.activeUnit] & 4) != 4)
                            {
                                raceNames.setMessage(raceNames.commandCosts[raceNames.activeUnit],
                                        "\u672c\u57ce\u65e0\u533b\u9662,\u65e0\u6cd5\u6cbb\u7597\u6b66\u5c06");
                                raceNames.planCounter = 3;
                                return;
                            }
                            raceNames.candidateCount = 0;
                            for (byte k = 0; k < raceNames.memberCount[raceNames.activeUnit]; k++)
                            {
                                // Only members below their maxEnergy are offered, and the city
                                // needs at least 50 gold.
                                if (raceNames.energy[raceNames.groupUnits[raceNames.activeUnit][k]] < raceNames.maxEnergy[raceNames.groupUnits[raceNames.activeUnit][k]])
                                {
                                    raceNames.candidates[raceNames.candidateCount++] = raceNames.groupUnits[raceNames.activeUnit][k];
                                }
                            }
                            if (raceNames.candidateCount > 0)
                            {
                                if (raceNames.gold[raceNames.activeUnit] >= 50)
                                {
                                    raceNames.selectionDone = false;
                                    raceNames.markFirstCall();
                                    return;
                                }
                                raceNames.setMessage(raceNames.commandCosts[raceNames.activeUnit], "\u8d44\u8d22\u4e0d\u8db3");
                                raceNames.planCounter = 3;
                                return;
                            }
                            raceNames.setMessage(raceNames.commandCosts[raceNames.activeUnit], "\u5c06\u58eb\u5747\u9f99\u7cbe\u864e\u731b!");
                            raceNames.planCounter = 3;
                            return;
                        }
                        if (busy && pageIndex == 5 && columnIndex == 0)
                        {
                            raceNames.setPhase((byte) 22);
                            return;
                        }
                        if (busy && pageIndex == 5 && columnIndex == 1)
                        {
                            raceNames.setPhase((byte) 23);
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
                        // Back leaves column mode first. Outside it, back passes pendingAction2,
                        // the code of the last command chosen, to setPhase.
                        if (busy)
                        {
                            busy = false;
                            return;
                        }
                        raceNames.setPhase(raceNames.pendingAction2);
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
                                raceNames.finishGeneralPrompt(0);
                                return;
                            }
                            raceNames.finishGeneralPrompt(1);
                            return;
                        }
                        // Lists are paged ten rows at a time, so row 3 on page 2 is index 23.
                        // Index itemCount is the extra row after the last item and acts as the
                        // confirm row.
                        int index = selectedIndex + cityCount * 10;
                        if (raceNames.singleSelect)
                        {
                            if (!confirming && index < itemCount)
                            {
                                // Single selection keeps the chosen line value in actionType, with
                                // 0 meaning nothing is chosen. Picking the chosen line again
                                // unmarks it, and picking another line moves the mark. Line values
                                // must therefore be above 0 to be selectable.
                                if (actionType > 0)
                                {
                                    raceNames.generalMarked[actionType] = false;
                                    if (lineValues[index] != actionType)
                                    {
                                        raceNames.generalMarked[lineValues[index]] = true;
                                        actionType = lineValues[index];
                                        break;
                                    }
                                    actionType = 0;
                                    break;
                                }
                                actionType = lineValues[index];
                                raceNames.generalMarked[actionType] = true;
                                break;
                            }
                            if (confirming)
                            {
                                raceNames.finishSingleSelection(choice);
                                break;
                            }
                            // The confirm row works only once something is chosen. A prompt that
                            // cannot be cancelled finishes at once with the current choice and
                            // skips the yes/no step.
                            if (index == itemCount && actionType > 0)
                            {
                                if (!raceNames.cancelable)
                                {
                                    raceNames.finishSingleSelection(choice);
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
                            if (!raceNames.generalMarked[lineValues[index]])
                            {
                                raceNames.generalMarked[lineValues[index]] = true;
                                selectedCount++;
                                break;
                            }
                            raceNames.generalMarked[lineValues[index]] = false;
                            selectedCount--;
                            break;
                        }
                        if (confirming)
                        {
                            raceNames.finishMultiSelection(choice);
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
                        if (raceNames.cancelable)
                        {
                            if (selectedGeneral)
                            {
                                raceNames.finishGeneralPrompt(1);
                                return;
                            }
                            if (raceNames.singleSelect)
                            {
                                raceNames.finishSingleSelection(1);
                                return;
                            }
                            raceNames.finishMultiSelection(1);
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
                        if (!confirming && raceNames.reserveTroops[raceNames.activeUnit] < 9900)
                        {
                            incrementDigit(amountBuf, amountIndex);
                            // Limited by free space, five soldiers per gold, and population.
                            int limit = 9900 - raceNames.reserveTroops[raceNames.activeUnit];
                            if (limit > raceNames.gold[raceNames.activeUnit] * 5)
                            {
                                limit = raceNames.gold[raceNames.activeUnit] * 5;
                            }
                            if (limit > raceNames.population[raceNames.activeUnit])
                            {
                                limit = raceNames.population[raceNames.activeUnit];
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
                                    lastRow = raceNames.memberCount[raceNames.activeUnit];
                                }
                                else if (cityCount < pageCount - 1)
                                {
                                    lastRow = 9;
                                }
                                else
                                {
                                    // Same paging rule as the selection screen. The last page may
                                    // reach row memberCount % 10, which is the confirm row.
                                    lastRow = raceNames.memberCount[raceNames.activeUnit] % 10;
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
                        if (!confirming && raceNames.reserveTroops[raceNames.activeUnit] < 9900)
                        {
                            decrementDigit(amountBuf, amountIndex);
                            // Same three limits as when raising a digit. The step is undone if the
                            // result does not fit.
                            int limit = 9900 - raceNames.reserveTroops[raceNames.activeUnit];
                            if (limit > raceNames.gold[raceNames.activeUnit] * 5)
                            {
                                limit = raceNames.gold[raceNames.activeUnit] * 5;
                            }
                            if (limit > raceNames.population[raceNames.activeUnit])
                            {
                                limit = raceNames.population[raceNames.activeUnit];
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
                                amountIndex = shiftDigitLeft(amountIndex);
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
                        amountIndex = shiftDigitLeft(amountIndex);
                        return;
                    case 8:
                        if (active)
                        {
                            if (amountEditing)
                            {
                                amountIndex = shiftDigitRight(amountIndex);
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
                        amountIndex = shiftDigitRight(amountIndex);
                        return;
                    case 16:
                        if (active)
                        {
                            // The row just past the last general is the confirm row, reached when
                            // slot plus page offset equals memberCount.
                            if (!confirming && slotCount + cityCount * 10 == raceNames.memberCount[raceNames.activeUnit])
                            {
                                confirming = true;
                                return;
                            }
                            if (confirming)
                            {
                                if (choice == 0)
                                {
                                    // Choice 0 writes every row back to its general and rebuilds
                                    // assignedTroops as their sum, so the total always matches the
                                    // rows. Any other choice writes nothing, and the screen is
                                    // finished with 0 either way.
                                    raceNames.assignedTroops[raceNames.activeUnit] = 0;
                                    for (byte k = 0; k < raceNames.memberCount[raceNames.activeUnit]; k++)
                                    {
                                        raceNames.generalTroops[raceNames.groupUnits[raceNames.activeUnit][k]] = decodeValue(dataRows[k]);
                                        raceNames.assignedTroops[raceNames.activeUnit] += raceNames.generalTroops[raceNames.groupUnits[raceNames.activeUnit][k]];
                                    }
                                    raceNames.reserveTroops[raceNames.activeUnit] = amount;
                                }
                                raceNames.finishTroopAssignment(0);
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
                            byte city = raceNames.activeUnit;
                            raceNames.reserveTroops[city] += recruited;
                            // Costs one gold per five soldiers, rounded up, so 12 recruits cost 3
                            // gold. This matches the gold * 5 limit used while typing.
                            raceNames.gold[city] -= (recruited + 4) / 5;
                            raceNames.population[city] -= recruited;
                            amountIndex = 0;
                            // Switches the same screen into distribution mode. Every general's row
                            // is loaded from his current troops, and amount starts from the
                            // reserve, which already includes the new recruits.
                            active = true;
                            confirming = false;
                            for (byte k = 0; k < raceNames.memberCount[raceNames.activeUnit]; k++)
                            {
                                dataRows[k] = encodeValue(raceNames.generalTroops[raceNames.groupUnits[raceNames.activeUnit][k]]);
                            }
                            amount = raceNames.reserveTroops[raceNames.activeUnit];
                            return;
                        }
                        raceNames.finishTroopAssignment(1);
                        return;
                    case 32:
                        // In distribution mode the recruits are already applied, so back passes 0.
                        // Before recruiting, back passes 1.
                        if (active)
                        {
                            raceNames.finishTroopAssignment(0);
                            return;
                        }
                        raceNames.finishTroopAssignment(1);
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
                                raceNames.finishAllocation(0, affectedCities);
                                return;
                            }
                            awaitingConfirm = true;
                            return;
                        }
                        raceNames.finishAllocation(1, affectedCities);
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
                    raceNames.closeMessage();
                    return;
                }
                return;
            case 11:
                if (keyAction > 0)
                {
                    raceNames.closeMessage();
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
                        raceNames.answerPrompt(choice);
                        return;
                    case 32:
                        raceNames.answerPrompt(1);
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
                        // Two amounts are edited here. selectedIndex 0 is firstAmount and 1 is
                        // secondAmount, each limited by its affectedCount entry.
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
                            amountIndex = shiftDigitLeft(amountIndex);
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
                            amountIndex = shiftDigitRight(amountIndex);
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
                                raceNames.finishTrade(firstAmount, secondAmount, 1);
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
                                        firstAmount = decodeValue(amountBuf);
                                    }
                                    else
                                    {
                                        secondAmount = decodeValue(amountBuf);
                                    }
                                }
                                else
                                {
                                    if (selectedIndex == 0)
                                    {
                                        amountBuf = encodeValue(firstAmount);
                                    }
                                    else
                                    {
                                        amountBuf = encodeValue(secondAmount);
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
                                    firstAmount = decodeValue(amountBuf);
                                }
                                else
                                {
                                    secondAmount = decodeValue(amountBuf);
                                }
                                raceNames.finishTrade(firstAmount, secondAmount, 0);
                                return;
                            }
                        }
                        // Reached when confirming with choice 0.
                        raceNames.finishTrade(firstAmount, secondAmount, 0);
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
                            short portrait = raceNames.portraits[raceNames.factionRulers[raceNames.allianceTargets[selectedIndex]]];
                            images[0] = createAvatar(portrait);
                            return;
                        }
                        break;
                    case 2:
                        // selectedIndex stays within 0..allianceCount-1.
                        if (!confirming && selectedIndex < raceNames.allianceCount - 1)
                        {
                            images[0] = null;
                            selectedIndex++;
                            short portrait = raceNames.portraits[raceNames.factionRulers[raceNames.allianceTargets[selectedIndex]]];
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
                            raceNames.finishAlliance(raceNames.allianceTargets[selectedIndex], choice);
                            return;
                        }
                        confirming = true;
                        return;
                    case 32:
                        raceNames.finishAlliance(raceNames.allianceTargets[selectedIndex], 1);
                        break;
                    default:
                        return;
                }
                return;
            }
            case 16:
                handleMapKey();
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
                        // when returnToGame is set, or leaves through leaveOptions(1).
                        if (choice == 0)
                        {
                            applyOption();
                            return;
                        }
                        if (returnToGame)
                        {
                            raceNames.gameState = 2;
                            return;
                        }
                        raceNames.leaveOptions(1);
                        return;
                    case 32:
                        if (returnToGame)
                        {
                            raceNames.gameState = 2;
                            return;
                        }
                        raceNames.leaveOptions(1);
                        break;
                    default:
                        return;
                }
                return;
            }
            case 18:
                handleInfoKey();
                return;
            case 23:
            {
                // Once all texts are shown, or a skip was requested, the next key ends the game.
                if (sequenceDone || skipRequested)
                {
                    sequenceDone = false;
                    raceNames.gameState = 1;
                    app.exit();
                }
                // Shows the seven closing texts one per key press.
                if (seqIndex < 7)
                {
                    hintText = raceNames.storyTexts[seqIndex][raceNames.storyChoice[seqIndex]];
                    statusText = hintText;
                    seqIndex++;
                    return;
                }
                sequenceDone = true;
                return;
            }
            case 24:
                handleSaveKey();
                return;
            case 26:
                handleHelpKey();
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
                    short limit = raceNames.gold[raceNames.activeUnit];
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
                    short limit = raceNames.gold[raceNames.activeUnit];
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
                    amountIndex = shiftDigitLeft(amountIndex);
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
                    amountIndex = shiftDigitRight(amountIndex);
                    return;
                }
                // The second option is reachable only when the city has treasures. Moving to it
                // zeroes goldReward.
                if (!confirming)
                {
                    if (raceNames.treasures[raceNames.activeUnit] > 0)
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
                            raceNames.applyResourceChange(goldReward, 0);
                            setHint("go here");
                            return;
                        }
                        // The second option applies a fixed 200.
                        raceNames.applyResourceChange((short) 200, 0);
                        return;
                    }
                    // Choice 1 and back both apply nothing and pass 1.
                    raceNames.applyResourceChange((short) 0, 1);
                    return;
                }
                break;
            case 32:
                raceNames.applyResourceChange((short) 0, 1);
                break;
            default:
                return;
        }
    }
}
