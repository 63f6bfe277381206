package game;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class BattleCanvas extends GameCanvas implements CommandListener {
  private byte screenId;
  private Image titleImage;
  public byte keyAction;
  public BattleThread battle;
  private int screenWidth;
  private byte selectedIndex;
  private byte subState;
  private boolean confirmPending;
  private byte confirmIndex;
  private byte pageIndex;
  private String statusText;
  private boolean forceExit;
  private byte[] commandOrder = { 0, 1, 0 };
  private byte menuItemCount;
  private boolean attackLocked;
  private short[] affectedCity;
  private short[] affectedCount;
  private boolean attackResolved;
  private boolean paused;
  private int tickCount;
  private boolean needsRepaint;
  private Sango app;
  private byte activeSlot;
  private boolean allowTraps;
  private boolean inMenu;
  private byte actionPoints;
  private byte centerPos;
  private byte moveCount;
  private byte attackRank;
  private byte cursorFromRow;
  private byte selectedFromX;
  private byte selectedFromY;
  private byte origCol;
  private byte cityLevelBase;
  private short minTroops;
  private short maxTroops;
  private boolean battleStarted;
  private boolean actionFlags;
  private boolean ambushed;
  private boolean awaitingAttack;
  private boolean awaitingMove;
  private boolean awaitingPlanCost;
  public boolean garrisonCount;
  public boolean inSubmenu;
  private boolean generalCardShown;
  private byte cardIndex;
  private byte planCount;
  private byte cycleIndex;
  private boolean actionTaken;
  public boolean active2;
  private byte maxGenerals;
  private boolean enemyTotal;
  private boolean hasBoardInfo;
  private boolean boardWidth;
  private String messageText2;
  public byte cityNames;
  public short actorIds;
  public short defender;
  public boolean active3;
  public byte sideIndex;
  public byte turnIndex;
  public boolean finished;
  public boolean ready;
  public String[] labels;
  public byte[][] bonus;

  /**
   * Runs once per tick. It first consumes a one-shot skip, then a pending return to the command
   * cycle, then any queued result code in cityNames, and only then the key in keyAction. Cases
   * that return early leave the key unprocessed for this call.
   */
  public final void updateState() {
    if (confirmPending) {
      confirmPending = false;
      return;
    }
    if (actionTaken) {
      actionTaken = false;
      awaitingMove = true;
      garrisonCount = false;
      return;
    }
    // A nonzero cityNames is a queued result code. Every handled code is reset to 0 so it is acted
    // on once. Codes 4 and 10 to 19 fall through to the key handling below.
    switch (cityNames) {
      case 2:
      case 3:
        battle.phase2 = 1;
        cityNames = 0;
        return;
      case 4:
        cityNames = 0;
        break;
      case 5:
      case 6:
      case 22: {
        cityNames = 0;
        BattleThread bt = this.battle;
        short[] retreated = new short[10];
        short[] captured = new short[10];
        short[] kept = new short[10];
        byte keptCount = 0;
        byte retreatedCount = 0;
        byte capturedCount = 0;
        boolean havePlayerCaptain = false;
        // Partitions the listed units by enemyDef. Values 1 to 3 drop out, and only 2 is
        // remembered for re-placement. Values 0 or above 3 stay. All lists here hold 10 entries,
        // so each side has at most 10 units.
        for (byte idx = 0; idx < bt.aliveCount; ++idx) {
          if (bt.enemyDef[idx] != 0 && bt.enemyDef[idx] <= 3) {
            if (bt.enemyDef[idx] == 2)
              retreated[retreatedCount++] = bt.enemyIds[idx];
          } else
            kept[keptCount++] = bt.enemyIds[idx];
        }
        for (int i = 0; i < keptCount; ++i)
          bt.enemyIds[i] = kept[i];
        bt.aliveCount = keptCount;
        short[] survivors = new short[10];
        byte survivorCount = 0;
        // A captain counts as present when attack slot 0 has state 2 or 3, or when releaseImages()
        // yields no free slot.
        if (bt.attackStates[0] == 2 || bt.attackStates[0] == 3 || bt.releaseImages() < 0) {
          havePlayerCaptain = true;
          // Forcing state 3 makes slot 0 drop out in the next loop without being added to the
          // captured list, because only state 2 is captured.
          if (bt.eventIds[bt.attackIds[0]] == 100) {
            bt.targetSlot = bt.findGroupIndex(bt.cellCode);
            bt.chapter = 1;
            bt.attackStates[0] = 3;
          }
        }
        // Same partition for the attacking side: state 2 is captured, states 1 and 3 vanish, and 0
        // or above 3 survive.
        for (byte idx = 0; idx < bt.activeSlot2; ++idx) {
          if (bt.attackStates[idx] != 0 && bt.attackStates[idx] <= 3) {
            if (bt.attackStates[idx] == 2)
              captured[capturedCount++] = bt.attackIds[idx];
          } else
            survivors[survivorCount++] = bt.attackIds[idx];
        }
        bt.activeSlot2 = survivorCount;
        for (byte idx = 0; idx < bt.activeSlot2; ++idx)
          bt.attackIds[idx] = survivors[idx];
        byte unitIdx = 0;
        // Each survivor takes a slot from releaseImages(). Once no slot is left, that survivor and
        // all after it are treated as captured.
        while (unitIdx < bt.activeSlot2) {
          byte slot;
          if ((slot = bt.releaseImages()) >= 0) {
            // Without a captain, the first survivor placed receives the base attack and defense
            // bonus.
            if (!havePlayerCaptain && unitIdx == 0) {
              bt.attackPoints[slot] += bt.baseAttack;
              bt.unitMorale[slot] += bt.baseDefense;
              // Both stats are capped at 9999. For example, 9800 plus a bonus of 500 stores 9999,
              // not 10300.
              if (bt.attackPoints[slot] > 9999)
                bt.attackPoints[slot] = 9999;
              if (bt.unitMorale[slot] > 9999)
                bt.unitMorale[slot] = 9999;
            }
            bt.attackTarget(bt.attackIds[unitIdx], slot);
            unitIdx++;
            continue;
          }
          for (byte rest = unitIdx; rest < bt.activeSlot2; ++rest)
            captured[capturedCount++] = bt.attackIds[rest];
          break;
        }
        byte retreatIdx = 0;
        // Retreated units get a new mood and a slot. If slots run out, the rest go back onto the
        // unit list.
        while (retreatIdx < retreatedCount) {
          byte slot;
          if ((slot = bt.releaseImages()) >= 0) {
            bt.randomizeMood(retreated[retreatIdx]);
            bt.attackTarget(retreated[retreatIdx], slot);
            retreatIdx++;
            continue;
          }
          for (byte rest = retreatIdx; rest < retreatedCount; ++rest)
            bt.enemyIds[bt.aliveCount++] = retreated[rest];
          break;
        }
        // Captured units join the unit list up to 10 entries. Any beyond that are appended to the
        // overflow list of the cameraMode unit, and its counter is kept in step.
        for (byte capIdx = 0; capIdx < capturedCount; ++capIdx) {
          if (bt.aliveCount >= 10) {
            bt.attackTargets[bt.cameraMode] = BattleThread.appendShort(bt.attackTargets[bt.cameraMode],
                bt.overflowCounts[bt.cameraMode], captured[capIdx]);
            bt.overflowCounts[bt.cameraMode]++;
          } else {
            bt.randomizeMood(captured[capIdx]);
            bt.enemyIds[bt.aliveCount++] = captured[capIdx];
          }
        }
        bt.setUnits(bt.enemyIds, bt.aliveCount);
        // The cameraMode unit's stats are reset from attackLimit and bonusAttack before the
        // optional captain bonus, so the bonus is never added twice.
        bt.unitMorale[bt.cameraMode] = bt.attackLimit;
        bt.attackPoints[bt.cameraMode] = bt.bonusAttack;
        if (havePlayerCaptain) {
          bt.attackPoints[bt.cameraMode] += bt.baseAttack;
          bt.unitMorale[bt.cameraMode] += bt.baseDefense;
          if (bt.attackPoints[bt.cameraMode] > 9999)
            bt.attackPoints[bt.cameraMode] = 9999;
          if (bt.unitMorale[bt.cameraMode] > 9999)
            bt.unitMorale[bt.cameraMode] = 9999;
        }
        bt.phase2 = 4;
        byte gtDes = bt.findGroupIndex(bt.firstTarget);
        byte gtSrc = bt.findGroupIndex(bt.unitGroup[bt.cameraMode]);
        // The count is lowered before the search, so the loop only scans the entries that remain.
        // If the unit is not found among them, it was the last entry and is dropped by the smaller
        // count. Example: [4,7,9] removing 7 gives pos 1 and shifts to [4,9]. Removing 9 gives pos
        // 2, no shift, and the count becomes 2.
        bt.groupCount[gtSrc]--;
        byte pos = bt.groupCount[gtSrc];
        for (byte j = 0; j < bt.groupCount[gtSrc]; ++j) {
          if (bt.groupMembers[gtSrc][j] == bt.cameraMode) {
            pos = j;
            break;
          }
        }
        // Reading j + 1 stays within the old count, so the shift never reads past the original
        // members.
        for (byte j = pos; j < bt.groupCount[gtSrc]; ++j)
          bt.groupMembers[gtSrc][j] = bt.groupMembers[gtSrc][j + 1];
        bt.groupMembers[gtDes][bt.groupCount[gtDes]] = bt.cameraMode;
        bt.groupCount[gtDes]++;
        bt.unitGroup[bt.cameraMode] = bt.unitIds[gtDes];
        bt.leaders[bt.cameraMode] = bt.enemyIds[0];
        // An emptied source group sets chapter 4 and clears the target slot's flag.
        if (bt.groupCount[gtSrc] == 0) {
          bt.chapter = 4;
          bt.flags[bt.targetSlot] = 0;
        }
        battle.phase2 = 4;
        break;
      }
      case 7:
      case 9:
      case 20:
      case 21: {
        cityNames = 0;
        this.garrisonCount = false;
        this.inSubmenu = true;
        BattleThread bt = battle;
        bt.currentTarget = bt.enemyIds[0];
        bt.decrementLevel(bt.cameraMode);
        boolean retreating;
        // With no candidates and the first target in front, withdrawal depends on chooseTarget.
        // When it returns false, no status text is set.
        if (bt.candidateCount == 0 && bt.currentTarget == bt.firstTarget) {
          if (!bt.chooseTarget(bt.currentTarget, true)) {
            retreating = false;
          } else {
            bt.currentTarget = bt.enemyIds[bt.cursor];
            bt.phase2 = 0;
            retreating = true;
          }
        } else {
          bt.cursor = 0;
          bt.view.active2 = true;
          retreating = true;
        }
        if (retreating) {
          statusText = "\u64a4\u9000\u6b66\u5c06 " + battle.names[battle.currentTarget];
        }
        return;
      }
      case 8:
        cityNames = 0;
        battle.phase2 = 1;
        return;
      // Codes 10 to 14 also set phase2 to 1, then share the reset with 15 to 19.
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
        battle.phase2 = 1;
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
        cityNames = 0;
        break;
      case 100:
        cityNames = 0;
        battle.phase2 = 1;
        return;
      default:
        break;
    }

    if (generalCardShown) {
      generalCardShown = false;
      statusText = "\u8bf7\u9009\u62e9\u8981\u4fa6\u5bdf\u7684\u6b66\u5c06";
      return;
    }
    // 1/2/4/8 move up/down/left/right, 16 confirms, 32 cancels
    switch (keyAction) {
      case 1:
        // Moving during a move order needs a cell where purchaseUnit is 0 and a moveCost no higher
        // than comboCount. The cursor row never goes below 0.
        if (battleStarted && cursorFromRow > 0) {
          if (BattleThread.purchaseUnit(this.battle.occupancy[cursorFromRow - 1][attackRank]) == 0) {
            int aStep = BattleThread.moveCost(this.battle.occupancy[cursorFromRow - 1][attackRank],
                this.battle.guards[this.actorIds]);
            new StringBuffer().append("aStep:").append(aStep).append("-").append(this.battle.comboCount).toString();
            if (aStep <= this.battle.comboCount) {
              // During command turns the step cost is paid from comboCount. During deployment,
              // comboCount is left alone and each step uses one of the 3 actionPoints instead.
              if (this.allowTraps) {
                this.battle.comboCount -= aStep;
              } else {
                if (this.actionPoints <= 0)
                  return;
                this.actionPoints--;
              }
              // maxTroops and minTroops are the cursor position on screen. Adding moveCount or
              // centerPos gives the absolute row or column, as used by selectUnitAtCursor.
              if (maxTroops > 0)
                maxTroops--;
              enemyTotal = true;
              cursorFromRow--;
              this.battle.targetY[activeSlot] = cursorFromRow;
            }
          }
          new StringBuffer().append("curP:").append(this.battle.targetX[activeSlot]).append("-")
              .append(this.battle.targetY[activeSlot]).toString();
          return;
        }
        if (this.awaitingPlanCost) {
          moveChoice(2);
          return;
        }
        if (this.garrisonCount || (this.actionFlags && !generalCardShown)
            || (this.ambushed && !this.awaitingPlanCost) || this.awaitingAttack) {
          moveCursor(2);
        }
        return;
      case 2:
        if (battleStarted && cursorFromRow < this.battle.enemyCount - 2) {
          int aStep;
          if (BattleThread.purchaseUnit(this.battle.occupancy[cursorFromRow + 1][attackRank]) == 0
              && (aStep = BattleThread.moveCost(this.battle.occupancy[cursorFromRow + 1][attackRank],
                  this.battle.guards[this.actorIds])) <= this.battle.comboCount) {
            if (this.allowTraps) {
              this.battle.comboCount -= aStep;
            } else {
              if (this.actionPoints <= 0)
                return;
              this.actionPoints--;
            }
            if (maxTroops < 18)
              maxTroops++;
            cursorFromRow++;
            this.battle.targetY[activeSlot] = cursorFromRow;
            this.enemyTotal = true;
          }
          return;
        }
        if (this.awaitingPlanCost) {
          moveChoice(8);
          return;
        }
        if (this.garrisonCount || (this.actionFlags && !generalCardShown)
            || (this.ambushed && !this.awaitingPlanCost) || this.awaitingAttack) {
          moveCursor(8);
        }
        return;
      case 4:
        // While a yes/no prompt is open, left picks 0 (yes) and right picks 1 (no) through
        // confirmIndex.
        if (!hasBoardInfo && !boardWidth) {
          if (battleStarted && attackRank > 0) {
            int aStep;
            if (BattleThread.purchaseUnit(this.battle.occupancy[cursorFromRow][attackRank - 1]) == 0
                && (aStep = BattleThread.moveCost(this.battle.occupancy[cursorFromRow][attackRank - 1],
                    this.battle.guards[this.actorIds])) <= this.battle.comboCount) {
              if (this.allowTraps) {
                this.battle.comboCount -= aStep;
              } else {
                if (this.actionPoints <= 0)
                  return;
                this.actionPoints--;
              }
              if (minTroops > 0)
                minTroops--;
              attackRank--;
              this.battle.targetX[activeSlot] = attackRank;
              this.enemyTotal = true;
            }
            return;
          }
          if (this.awaitingMove) {
            cycleSelection(4);
            return;
          }
          if (this.garrisonCount || (this.actionFlags && !generalCardShown)
              || (this.ambushed && !this.awaitingPlanCost) || this.awaitingAttack) {
            moveCursor(4);
            return;
          }
          if (this.awaitingPlanCost) {
            moveChoice(4);
            return;
          }
          if (this.active2) {
            moveMenuCursor(4);
          }
          return;
        }
        confirmIndex = 0;
        return;
      case 8:
        if (!hasBoardInfo && !boardWidth) {
          if (battleStarted && attackRank < this.battle.lootTier - 2) {
            int aStep;
            if (BattleThread.purchaseUnit(this.battle.occupancy[cursorFromRow][attackRank + 1]) == 0
                && (aStep = BattleThread.moveCost(this.battle.occupancy[cursorFromRow][attackRank + 1],
                    this.battle.guards[this.actorIds])) <= this.battle.comboCount) {
              if (this.allowTraps) {
                this.battle.comboCount -= aStep;
              } else {
                if (this.actionPoints <= 0)
                  return;
                this.actionPoints--;
              }
              // The screen column runs from 0 to 14. Past that, the view scrolls through
              // centerPos, which is capped at lootTier - 15.
              if (minTroops < 14) {
                minTroops++;
              } else if (centerPos < this.battle.lootTier - 15) {
                centerPos++;
              }
              attackRank++;
              this.battle.targetX[activeSlot] = attackRank;
              this.enemyTotal = true;
            }
            return;
          }
          if (this.awaitingMove) {
            cycleSelection(6);
            return;
          }
          if (this.garrisonCount || (this.actionFlags && !generalCardShown)
              || (this.ambushed && !this.awaitingPlanCost) || this.awaitingAttack) {
            moveCursor(6);
            return;
          }
          if (this.awaitingPlanCost) {
            moveChoice(6);
            return;
          }
          if (this.active2) {
            moveMenuCursor(6);
          }
          return;
        }
        confirmIndex = 1;
        return;
      case 16:
        // Choosing yes costs 50 from bonusAttack and adds the healed amount to energy.
        if (boardWidth) {
          if (confirmIndex == 0) {
            battle.bonusAttack -= 50;
            battle.energy[actorIds] += battle.selectUnitAtCursor();
            // A value above the maximum or below zero is set to the maximum.
            if (battle.energy[actorIds] > battle.maxEnergy[actorIds] || battle.energy[actorIds] < 0)
              battle.energy[actorIds] = battle.maxEnergy[actorIds];
            cityNames = 17;
          } else {
            confirmIndex = 0;
          }
          garrisonCount = true;
          boardWidth = false;
          return;
        }
        if (hasBoardInfo) {
          if (confirmIndex == 0) {
            // The low 4 bits of an occupancy cell give its type. Type 4 heals, and types 1 and 3
            // move to phases 5 and 6.
            byte cityType = (byte) (battle.occupancy[cursorFromRow][attackRank] & 0xF);
            if (cityType == 4) {
              if (battle.energy[actorIds] == battle.maxEnergy[actorIds]) {
                garrisonCount = true;
                cityNames = 15;
              } else if (battle.bonusAttack < 50) {
                garrisonCount = true;
                cityNames = 16;
              } else {
                messageText2 = "\u662f\u5426\u5bf9\u6b66\u5c06\u8fdb\u884c\u6cbb\u7597?";
                boardWidth = true;
              }
            } else if (cityType == 1) {
              battle.phase2 = 5;
            } else if (cityType == 3)
              battle.phase2 = 6;
          } else {
            confirmIndex = 0;
            garrisonCount = true;
          }
          hasBoardInfo = false;
          return;
        }
        if (garrisonCount) {
          selectUnitAtCursor();
          return;
        }
        if (awaitingMove) {
          awaitingMove = false;
          if (cycleIndex == 0 && battle.enemyDef[activeSlot] > 3) {
            cityNames = 19;
            garrisonCount = true;
            return;
          }
          beginAction(cycleIndex);
          cycleIndex = 0;
          this.inSubmenu = true;
          return;
        }
        if (inSubmenu) {
          if (battleStarted) {
            this.battle.targetX[activeSlot] = attackRank;
            this.battle.targetY[activeSlot] = cursorFromRow;
            this.battle.occupancy[cursorFromRow][attackRank] |= 0x40;
            this.inSubmenu = false;
            this.battleStarted = false;
            this.enemyTotal = false;
            // During deployment, each slot is placed in turn. After slot aliveCount - 1, command
            // mode begins with 3 action points and phase 1.
            if (!this.allowTraps) {
              if (this.activeSlot == this.battle.aliveCount - 1) {
                this.allowTraps = true;
                this.activeSlot = 0;
                this.garrisonCount = true;
                this.actionPoints = 3;
                battle.phase2 = 1;
                this.statusText = "\u9009\u62e9\u6b66\u5c06\u4e0b\u547d\u4ee4";
              } else {
                this.inSubmenu = true;
                this.battleStarted = true;
                this.activeSlot++;
                this.inMenu = false;
                showStartInfo();
              }
            } else {
              // In command mode, stopping on a type 1, 3 or 4 cell opens an entry prompt. Any
              // other type returns to unit selection.
              byte cityType = (byte) (this.battle.occupancy[cursorFromRow][attackRank] & 0xF);
              boolean auto = (cityType == 3 || cityType == 4 || cityType == 1);
              if (!auto) {
                this.garrisonCount = true;
                this.statusText = "\u9009\u62e9\u6b66\u5c06\u4e0b\u547d\u4ee4";
                return;
              }
              messageText2 = "\u662f\u5426\u8fdb\u5165\u6751\u5e84?";
              hasBoardInfo = true;
            }
          } else if (actionFlags) {
            selectGeneralAtCursor();
          } else if (awaitingAttack) {
            attack();
          } else if (ambushed) {
            executePlan();
          } else if (active2) {
            if (selectedIndex == battle.candidateCount) {
              battle.incrementLevel((byte) 0);
            } else
              battle.randomizeMood(battle.candidates[selectedIndex]);
            selectedIndex = 0;
            if (!active3) {
              inSubmenu = false;
              messageText2 = "\u9009\u62e9\u6b66\u5c06\u4e0b\u547d\u4ee4";
              garrisonCount = true;
              return;
            }
            statusText = "\u64a4\u9000\u6b66\u5c06 " + battle.names[battle.currentTarget];
          }
        }
        return;
      case 32:
        if (inSubmenu) {
          if (actionFlags) {
            awaitingMove = true;
            garrisonCount = false;
            actionFlags = false;
            inSubmenu = false;
            // Cancel restores the screen position and scroll offsets saved by beginAction.
            minTroops = (short) selectedFromX;
            maxTroops = (short) selectedFromY;
            centerPos = origCol;
            moveCount = cityLevelBase;
            return;
          }
          if (battleStarted) {
            if (!allowTraps) {
              battle.targetX[activeSlot] = selectedFromX;
              battle.targetY[activeSlot] = selectedFromY;
              actionPoints = 3;
              attackRank = selectedFromX;
              cursorFromRow = selectedFromY;
              // Screen position is the absolute position minus the scroll offset. For example,
              // column 20 with centerPos 6 gives minTroops 14.
              minTroops = (byte) (attackRank - centerPos);
              maxTroops = (byte) (cursorFromRow - moveCount);
              return;
            }
            if (enemyTotal) {
              enemyTotal = false;
              attackRank = selectedFromX;
              cursorFromRow = selectedFromY;
              // The first cancel undoes the move and refunds comboCount from the value saved when
              // the move began. A second cancel ends the move order.
              battle.comboCount = maxGenerals;
              battle.targetX[activeSlot] = attackRank;
              battle.targetY[activeSlot] = cursorFromRow;
              minTroops = (byte) (attackRank - centerPos);
              maxTroops = (byte) (cursorFromRow - moveCount);
              return;
            }
            inSubmenu = false;
            battleStarted = false;
            awaitingMove = true;
            garrisonCount = false;
            // Bit 0x40 marks a cell as held by a unit. It is set again here because beginAction
            // cleared it when the unit was lifted.
            battle.occupancy[selectedFromY][selectedFromX] |= 0x40;
            return;
          }
          if (ambushed) {
            this.awaitingPlanCost = false;
            cardIndex = 0;
            awaitingMove = true;
            garrisonCount = false;
            ambushed = false;
            inSubmenu = false;
            centerPos = origCol;
            moveCount = cityLevelBase;
            minTroops = (short) selectedFromX;
            maxTroops = (short) selectedFromY;
            return;
          }
          if (awaitingAttack) {
            awaitingAttack = false;
            awaitingMove = true;
            garrisonCount = false;
            return;
          }
          if (active2 && !this.active3) {
            this.active2 = false;
            this.inSubmenu = false;
            awaitingMove = true;
            garrisonCount = false;
          }
          return;
        }
        if (awaitingMove) {
          cycleIndex = 0;
          awaitingMove = false;
          garrisonCount = true;
          statusText = "\u9009\u62e9\u6b66\u5c06\u4e0b\u547d\u4ee4";
        }
        break;
      default:
        break;
    }
  }

  /**
   * Selects the unit at the absolute cursor cell, but only when purchaseUnit reports 1. Units with
   * enemyDef 1 to 3 are skipped. If several match, the last one wins.
   */
  private final void selectUnitAtCursor() {
    if (BattleThread.purchaseUnit(this.battle.occupancy[maxTroops + moveCount][minTroops + centerPos]) == 1) {
      for (byte slot = 0; slot < this.battle.aliveCount; ++slot) {
        if (this.battle.targetX[slot] == (byte) (minTroops + centerPos)
            && this.battle.targetY[slot] == (byte) (maxTroops + moveCount)
            && (this.battle.enemyDef[slot] == 0 || this.battle.enemyDef[slot] > 3)) {
          garrisonCount = false;
          awaitingMove = true;
          actorIds = battle.enemyIds[slot];
          attackRank = this.battle.targetX[slot];
          cursorFromRow = this.battle.targetY[slot];
          activeSlot = slot;
        }
      }
    }
  }

  /**
   * Starts the order chosen in the command cycle: 0 move, 1 plan, 2 attack, 3 scout, 4 withdraw, 5
   * wait.
   */
  private final void beginAction(byte mode) {
    switch (mode) {
      case 0:
        battleStarted = true;
        statusText = "\u6b66\u5c06\u79fb\u52a8";
        for (byte slot = 0; slot < this.battle.aliveCount; ++slot) {
          if (this.battle.targetX[slot] == minTroops + centerPos
              && this.battle.targetY[slot] == maxTroops + moveCount) {
            battleStarted = true;
            actorIds = this.battle.enemyIds[slot];
            attackRank = (byte) (minTroops + centerPos);
            cursorFromRow = (byte) (maxTroops + moveCount);
            activeSlot = slot;
            selectedFromX = attackRank;
            selectedFromY = cursorFromRow;
            maxGenerals = this.battle.comboCount;
            // Masking with 0x3f clears bits 0x40 and 0x80, so the unit's cell is free while it
            // moves. Position and comboCount are saved first so a cancel can restore them.
            battle.occupancy[cursorFromRow][attackRank] &= 0x3f;
            return;
          }
        }
        return;

      case 1:
        ambushed = true;
        awaitingPlanCost = true;
        selectedFromX = (byte) minTroops;
        selectedFromY = (byte) maxTroops;
        origCol = centerPos;
        cityLevelBase = moveCount;
        planCount = battle.createAvatar(actorIds);
        return;

      case 2:
        // Attack is offered only when bit 0x10 of the neighbour flags is set.
        if ((this.battle.neighbourFlags(attackRank, cursorFromRow) & 0x10) == 16) {
          awaitingAttack = true;
          statusText = "\u9009\u62e9\u6b32\u653b\u51fb\u654c\u5c06";
          return;
        }
        statusText = "\u90bb\u8fd1\u65e0\u654c\u5c06!";
        garrisonCount = true;
        inSubmenu = false;
        return;

      case 3:
        actionFlags = true;
        selectedFromX = (byte) minTroops;
        selectedFromY = (byte) maxTroops;
        origCol = centerPos;
        cityLevelBase = moveCount;
        statusText = "\u8bf7\u9009\u62e9\u8981\u4fa6\u5bdf\u7684\u6b66\u5c06";
        return;

      case 4: {
        BattleThread bt = battle;
        bt.currentTarget = actorIds;
        // position of the acting general in the unit list, 0 if absent
        byte py = 0;
        for (byte idx = 0; idx < bt.aliveCount; ++idx) {
          if (bt.enemyIds[idx] == actorIds) {
            py = idx;
            break;
          }
        }
        bt.decrementLevel(bt.cameraMode);
        // Only the unit at list position 0 can end the battle round through code 18. For any other
        // unit, cursor holds its position negated.
        if (py == 0) {
          if (bt.candidateCount == 0 && bt.currentTarget == bt.firstTarget) {
            bt.view.cityNames = 18;
          } else
            bt.cursor = 0;
        } else
          bt.cursor = (byte) -py;
        bt.view.active2 = true;
        if (cityNames == 18) {
          this.active2 = false;
          this.inSubmenu = false;
          garrisonCount = true;
          return;
        }
        statusText = "\u64a4\u9000\u6b66\u5c06 " + battle.names[this.actorIds];
        return;
      }

      case 5:
        garrisonCount = true;
        inSubmenu = false;
        statusText = "\u6211\u519b\u5f85\u673a\u4e2d...";
        battle.phase2 = 1;
        break;

      default:
        break;
    }
  }
}
