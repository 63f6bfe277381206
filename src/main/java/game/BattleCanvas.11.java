package game;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class BattleCanvas extends GameCanvas implements CommandListener {
   private byte screenId;
   private boolean screenChanged;
   private Image auxImage;
   private Image bannerImage;
   private Image bannerImage2;
   private Image cursorImage;
   private Image[] images;
   public byte keyAction;
   public BattleThread battle;

   private int screenWidth;
   private byte selectedIndex;
   private byte pageIndex;
   private boolean confirmPending;
   private boolean confirming;
   private byte choice;
   private byte confirmIndex, cursorX, costIndex;
   private String statusText;
   private String messageText;
   private byte[] commandOrder = new byte[]{ 
	         0, 1, 0 };
   private byte cursorRow;
   private byte menuState;
   private int cityIndex;
   private byte cityGrid[][];

   private boolean selectedGeneral;
   private short actionType;
   
   private byte amountIndex;
   private byte[] amountBuf;
   private boolean awaitingConfirm;
   private short[] affectedCount;
   private boolean attackLocked;
   private int activeSide;
   private boolean hasGold;
   private Sango app;
   private byte activeSlot;
   private boolean allowTraps;
   private boolean inMenu;
   private byte actionPoints;
   // 地图卷动偏移
   private byte centerPos, moveCount;
   private byte attackRank, cursorFromRow;
   
   private byte selectedFromX, selectedFromY;
   private byte origCol, cityLevelBase;
   // 光标在屏幕上的格子坐标
   private short minTroops, maxTroops;
   private boolean battleStarted;
   private boolean actionFlags, ambushed;
   private boolean awaitingAttack;
   private boolean awaitingMove;
   private boolean awaitingPlanCost;
   public boolean garrisonCount, inSubmenu;
   private boolean generalCardShown;
   private byte cardIndex;
   private byte planCount, cycleIndex;
   private boolean actionTaken;
   public boolean active2;
   
   public byte cityNames;
   private short actionCode;
   public short actorIds;
   public short defender;
   public boolean active3;
   public byte bonusAtk;
   private short lastId;
   public byte actionState;
   public boolean isPlayerTurn;
   private boolean firstCallDone;
   private byte firstByte;
   
   private Form firstForm;
   
   public String[] labels;
   private byte savedIndex;
   private boolean hasAutoSave;
   private boolean confirmSyncDialog;
   public byte[][] bonus;

   /** 进入部署: 光标定位到当前武将 */
   public final void showStartInfo() {
      String trace = "call doSelPos()";
      // inMenu makes the placement setup run only once; later calls only refresh the status text.
      if (!inMenu) {
         this.actorIds = battle.enemyIds[activeSlot];
         this.attackRank = (byte) battle.targetX[activeSlot];
         this.cursorFromRow = (byte) battle.targetY[activeSlot];
         this.selectedFromX = (byte) battle.targetX[activeSlot];
         this.selectedFromY = (byte) battle.targetY[activeSlot];
         // Cursor positions are screen cells. The map cell is always the screen position plus the
         // scroll offset, and occupancy is indexed [row][column] with that sum.
         this.minTroops = (byte) (attackRank - centerPos);
         this.maxTroops = (byte) (cursorFromRow - moveCount);
         this.inSubmenu = true;
         this.battleStarted = true;
         // Masking with 0x3f keeps the low six bits of the general's cell, so the mark 32 set by
         // strategy 11 survives.
         battle.occupancy[cursorFromRow][attackRank] &= 0x3f;
         this.actionPoints = 3;
         this.inMenu = true;
      }
      statusText = "初始位置(敌:" + GameText.directions[battle.attackSteps] + GameText.positions[battle.colBase] + ")";
   }

   private final void selectGeneralAtCursor() {
      // purchaseUnit on the cursor cell gives 2 for an enemy general and 1 for an own general. Any
      // other value shows no card.
      int bit = BattleThread.purchaseUnit(battle.occupancy[maxTroops + moveCount][this.minTroops + centerPos]);
      byte i;
      // 敌将
      if (bit == 2) {
         for (i = 0; i < battle.activeSlot2; i = (byte) (i + 1)) {
            // Enemies in state 1 to 3 are skipped even when they stand on the cursor cell.
            if ((battle.attackStates[i] > 0) && (battle.attackStates[i] <= 3))
               continue;
            // 不是光标所在的格子
            if ((battle.attackCols[i] != (byte) (this.minTroops + this.centerPos))
               || (battle.attackRows[i] != (byte) (this.maxTroops + this.moveCount)))
               continue;
            this.defender = battle.attackIds[i];
            // The old avatar reference is dropped before the new image is created, so the old one
            // can be collected first.
            images[9] = null; // 加载头像
            images[9] = createAvatar(this.defender);
            this.generalCardShown = true;
            statusText = "武将信息";
            return;
         }
      } else if (bit == 1) {
         for (i = 0; i < battle.aliveCount; i = (byte) (i + 1))
            if ((battle.targetX[i] == (byte) (this.minTroops + this.centerPos))
               && (battle.targetY[i] == (byte) (this.maxTroops + this.moveCount))) {
               this.defender = battle.enemyIds[i];
               images[9] = null;
               images[9] = createAvatar(this.defender);
               this.generalCardShown = true;
               statusText = "武将信息";
               return;
            }
         }
   }

   /**
    * 对光标处目标实施计策
    */
   private final void executePlan() {
      int attackFlag;
      byte cpos;
      // A strategy takes two passes. The first only checks the cost against comboCount and
      // remembers the origin; the second acts on the chosen cell.
      if (awaitingPlanCost) {
         if (BattleThread.beginAction(cardIndex) > battle.comboCount)
         {
            statusText = "机动力不足";
            awaitingPlanCost = false;
            ambushed = false;
            cardIndex = (byte) 0;
            inSubmenu = false;
            garrisonCount = true;
         } else {
            awaitingPlanCost = false;
            selectedFromX = (byte) minTroops;
            selectedFromY = (byte) maxTroops;
            origCol = centerPos;
            cityLevelBase = moveCount;
            statusText = "选择计策实施地点";
         }
      } else if (cardIndex != (byte) 11) {
         attackFlag = BattleThread.purchaseUnit(battle.occupancy[maxTroops
            + moveCount][minTroops + centerPos]);
         if (attackFlag == 2) {
            
            for (cpos = 0; cpos < battle.activeSlot2; cpos++) {
               if (battle.attackStates[cpos] > 0 && battle.attackStates[cpos] <= 3)
                  continue;
               if (battle.attackCols[cpos] != (byte) (minTroops + centerPos))
                  continue;
               if (battle.attackRows[cpos] != (byte) (moveCount + maxTroops))
                  continue;
               if (!battle.canAttack(activeSlot, cpos, cardIndex, true)) {
                  statusText = "此地无法使用该计策";
                  ambushed = false;
                  inSubmenu = false;
                  garrisonCount = true;
                  
                  cardIndex = (byte) 0;
               } else {
                  actionTaken = true;
                  images[9] = null;
                  images[9] = loadImage(cardIndex + 33);
                  defender = battle.attackIds[cpos];
                  int dmg = battle.computeStrike(actorIds, defender, cardIndex,
                     battle.baseDefense);
                  if (dmg > 0) {
                     battle.showEvent(dmg, cardIndex);
                     short oldAtk = battle.attacks[defender];
                     battle.applyEffect(defender, battle.attackStates, cpos,
                        activeSlot, dmg, true);
                     // The actor is credited with what the strategy took from the defender's
                     // attacks. For example, 80 before and 50 after adds 30 to bonuses[actorIds],
                     // so oldAtk has to be read before applyEffect.
                     battle.bonuses[actorIds] += oldAtk - battle.attacks[defender];
                     
                     battle.loadAvatar(actorIds);
                  } else
                     battle.message = "计策实施失败!";
                  // The cost is paid whether the strike hits or fails, but not when canAttack
                  // refuses the target.
                  battle.comboCount -= BattleThread.beginAction(cardIndex);
                  ambushed = false;
                  inSubmenu = false;
                  garrisonCount = true;
               }
            }
         }
      } else {
         // 11 号计策: 埋伏
         if (battle.occupancy[maxTroops + moveCount][minTroops + centerPos] == 5
            && battle.attacks[actorIds] >= 100) {
            actionTaken = true;
            battle.comboCount -= BattleThread.beginAction(cardIndex);
            battle.message = "埋伏完毕";
            ambushed = false;
            cardIndex = (byte) 0;
            inSubmenu = false;
            garrisonCount = true;
            battle.attacks[actorIds] -= 100;
            battle.occupancy[maxTroops + moveCount][minTroops + centerPos] |= (byte) 32;
         }
      }
   }

   /**
	    * 攻击光标处相邻的敌将
	    */
   private final void attack() {
      if (BattleThread.purchaseUnit(battle.occupancy[maxTroops + moveCount][minTroops + centerPos]) != 2) { // 非敌将
         statusText = "攻击无效!";
         awaitingAttack = false;
         inSubmenu = false;
         garrisonCount = true;
      } else {
         boolean distanceFlag = Math.abs(attackRank - centerPos - minTroops
            + (cursorFromRow - moveCount - maxTroops)) == 1;// 目标是否相邻
         if (!distanceFlag) {
            statusText = "攻击无效!";
            awaitingAttack = false;
            inSubmenu = false;
            garrisonCount = true;
         } else if (battle.comboCount >= 2) {
            for (byte cpos = 0; cpos < battle.activeSlot2; cpos = (byte) (cpos + 1))
               if ((battle.attackStates[cpos] > 0) && (battle.attackStates[cpos] <= 3)) {
               } else {
                  if (battle.attackCols[cpos] != (byte) (minTroops + centerPos))
                     continue;
                  if (battle.attackRows[cpos] != (byte) (moveCount + maxTroops))
                     continue;
                  defender = battle.attackIds[cpos];
                  battle.comboCount -= (byte) 2;
                  // Only the low four bits of the target cell are passed on as mode2; the flag
                  // bits above them are dropped.
                  battle.mode2 = (byte) (battle.occupancy[maxTroops + moveCount][minTroops
                     + centerPos] & 15);
                  battle.currentTarget = actorIds;
                  battle.enemyIndex = defender;
                  // Returning here leaves awaitingAttack and inSubmenu set; phase2 2 hands the
                  // fight on to battle.
                  battle.phase2 = (byte) 2;
                  return;
               }
         } else {
            statusText = "机动力不足";
         }
         awaitingAttack = false;
         inSubmenu = false;
         garrisonCount = true;
      }
   }

   /**
    * Wraps through the six entries 0 to 5 in both directions.
    */
   private final void cycleSelection(int key) {
      switch (key) {
      case 4: // 左
         if (cycleIndex > 0) {
            cycleIndex = (byte) (cycleIndex - 1);
         } else {
            cycleIndex = (byte) 5;
         }
         break;
 
      case 6: // 右
         if (cycleIndex < 5) {
            cycleIndex = (byte) (cycleIndex + 1);
         } else {
            cycleIndex = (byte) 0;
         }
    
      default:
         break;
      }
   }
   /**
    * 方向键移动地图光标
    */
   private final void moveCursor(int key) {
      switch (key) {
      case 4: // 左
         if (minTroops > 0) {
            minTroops = (byte) (minTroops - 1);
         } else {
            // 光标在左边缘时卷动地图
            if (centerPos > 0)
               centerPos = (byte) (centerPos - 1);
         }
         break;
      case 6: // 右
         // Columns 0 to 14 are visible. At the right edge the map scrolls until centerPos reaches
         // lootTier - 15, so the window never runs past column lootTier - 1.
         if (minTroops < 14)
            minTroops = (byte) (minTroops + 1);
         else {
            if (centerPos < battle.lootTier - 15)
               centerPos = (byte) (centerPos + 1);
         }
         break;
      case 2: // 上
         if (maxTroops > 0)
            maxTroops = (byte) (maxTroops - 1);
         break;
      case 8: // 下
         // Only rows 0 to 18 are reachable, and vertical moves never scroll, so moveCount stays as
         // set.
         if (maxTroops < 18) {
            maxTroops = (byte) (maxTroops + 1);
         }
         break;
      default:
         break;
      }

      // Status text follows a fixed priority: strategy target, then scouting, then attack target,
      // and otherwise a description of the cell.
      if (ambushed)
         statusText = "选择计策实施地点";
      else if (actionFlags)
         statusText = "请选择要侦察的武将";
      else if (awaitingAttack) {
         statusText = "选择欲攻击敌将";
      } else {
         int attackFlag = BattleThread.purchaseUnit(battle.occupancy[maxTroops + moveCount][minTroops
            + centerPos]);
         if (attackFlag == 1) {// 己方武将
            int i = 0;
            for (; i < battle.aliveCount; i++) {
               if ((battle.targetX[i] != (byte) (this.minTroops + this.centerPos))
                  || (battle.targetY[i] != (byte) (this.maxTroops + this.moveCount)))
                  continue;
               if ((battle.enemyDef[i] != 0) && (battle.enemyDef[i] <= 3))
                  continue;
               statusText = "武将: " + battle.names[battle.enemyIds[i]];
               return;
            }
         } else if (attackFlag == 2) // 敌将
         {
            statusText = "敌将!";
         } else
            statusText = "选择武将下命令";
      }
   }
   /**
    * 左右键切换计策
    */
   private final void moveChoice(int key) {
      switch (key) {
      case 4: // 左
         cardIndex--;
         if (cardIndex < 0) {
            cardIndex++;
         }
         break;
      case 6: // 右
         cardIndex++;
         // Strategy selection clamps to 0..planCount-1 instead of wrapping.
         if (cardIndex > planCount - 1) {
            cardIndex--;
         }
         break;
      default:
         return;
      }
   }
   /**
    * 左右键切换选项
    */
	private final void moveMenuCursor(int key) {
		String trace = "go to selCity";
		if (key == 4) {
	   	selectedIndex--;
	   	if (selectedIndex < 0) {
	   		selectedIndex = 0;
	   		return;
	   	}
		} else if (key == 6) {
			selectedIndex++;
			// Right may step one past the last candidate, to candidateCount. When the current
			// target's event id is 100, it stays on the last candidate instead.
			if (selectedIndex >= battle.candidateCount) {
				if (battle.eventIds[battle.currentTarget] != 100) {
					selectedIndex = battle.candidateCount;
					return;
				}
				selectedIndex--;
			}
		} else {
			return;
		}
	}
   /**
    * 存档菜单按键处理
    */
   private final void handleSaveMenu() {

      // While a message is shown, the next key only dismisses it.
      if (confirmPending) {
         confirmPending = false;
         return;
      }

      switch (keyAction) {
      case 1: // 上
         if (!confirming && selectedIndex > 0 && !confirmSyncDialog)
            selectedIndex--;
         break;
      case 2: // 下
         if (!confirming && selectedIndex < 2 && !confirmSyncDialog)
            selectedIndex++;
         break;
      case 4: // 左
      case 8: { // 右
         if (confirmSyncDialog) {
            // XOR with 1 toggles between the two buttons, 0 and 1.
            confirmIndex = (byte) (confirmIndex ^ 1);
            break;
         }
         if (confirming) {
            choice = (byte) (choice ^ 1);
         }
         break;
      }
      case 16: // 确定
         if (confirmSyncDialog) {
            if (confirmIndex == 0) {
               setScreen((byte) 26);
            } else {
               confirmSyncDialog = false;
            }
            break;
         }
         if (confirming) {
            if (choice == 0) {
               savedIndex = selectedIndex;
               // 存档
               if (battle.delay == 22) {
                  if (selectedIndex == 2) {
                     int len = battle.serialize((byte) 0);
                     // A fresh array of exactly len bytes receives a copy, so later changes to
                     // auxFlags leave this slot untouched.
                     bonus[selectedIndex] = null;
                     bonus[selectedIndex] = new byte[len];
                     System.arraycopy(battle.auxFlags, 0, bonus[selectedIndex],
                        0, len);
                     labels[2] = formatGeneralName(battle.saveKey);
                     confirmPending = true;
                     messageText = "存储成功";
                     battle.loadImage(5);
                  } else if (selectedIndex == 1) {
                     int len;
                     // handleStatKey returns -1 on failure; the slot and its label are then left as
                     // they were.
                     if ((len = battle.handleStatKey()) == -1) {
                        confirmPending = true;
                        messageText = "存储失败, 请稍后再试";
                     } else {
                        bonus[selectedIndex] = null;
                        bonus[selectedIndex] = new byte[len];
                        System.arraycopy(battle.auxFlags, 0, bonus[selectedIndex],
                           0, len);
                        labels[1] = formatGeneralName(battle.saveKey);
                        confirmPending = true;
                        messageText = "存储成功";
                        battle.loadImage(5);
                     }
                  } else if (selectedIndex == 0) {
                     if (uploadSaveData()) {
                        confirmPending = true;
                        messageText = "存储成功";
                        battle.loadImage((int) savedIndex);
                     } else
                        battle.loadImage(5);
                  }
                  break;

               }
               // 读档
               else if (battle.delay == 23) {
                  if (selectedIndex == 1) {
                     if (bonus[0] != null) {
                        battle.auxLevels = bonus[selectedIndex];
                        battle.loadImage((int) selectedIndex);
                     } else {
                        battle.pause((int) selectedIndex);
                        battle.loadImage((int) selectedIndex);
                     }
                  } else if (selectedIndex == 2) {
                     battle.auxLevels = bonus[selectedIndex];
                     battle.loadImage((int) selectedIndex);
                  }
                  else if (selectedIndex == 0) {
                     if (hasAutoSave) {
                        if (bonus[0] != null) {
                           battle.auxLevels = bonus[selectedIndex];
                           battle.loadImage((int) selectedIndex);
                        }
                        else {
                           if (!downloadSaveData()) {
                              break;
                           }
                           battle.loadImage((int) selectedIndex);
                        }
                     }
                     else {
                        setScreen((byte) 26);
                     }
                  }
                  break;
               }
            } else {
               battle.loadImage(5);
            }
            return;
         }

         // Slot 0 without an auto save opens the sync dialog instead of the yes/no prompt.
         if (selectedIndex > 0 || hasAutoSave) {
            // 空存档位只能用于存档
            if (labels[selectedIndex].compareTo("尚无存档") != 0
               || battle.delay == 22) {
               confirming = true;
            }
            break;
         }
         confirmSyncDialog = true;
         confirmIndex = 0;
         break;
      case 32: // 返回
         if (confirmSyncDialog) {
            confirmSyncDialog = false;
            break;
         } else {
            battle.loadImage(5);
         }
         return;
      }
   }
   /**
    * 数量输入界面按键处理
    */
   private final void handleStatKey() {
      switch (keyAction) {
      case 1: // 上
         if (!attackLocked && !confirming) {
            incrementDigit(amountBuf, amountIndex);
            // Digits wrap from 9 to 0 and back. A change that pushes the value above
            // affectedCount[selectedIndex] is undone.
            if (exceedsValue(affectedCount[selectedIndex], amountBuf)) {
               decrementDigit(amountBuf, amountIndex);
               break;
            }
            return;
         }
         break;

      case 2: // 下
         if (!attackLocked && !confirming) {
            decrementDigit(amountBuf, amountIndex);
            if (exceedsValue(affectedCount[selectedIndex], amountBuf)) {
               incrementDigit(amountBuf, amountIndex);
               break;
            }
            return;
         }
         break;

      case 4: // 左
         if (attackLocked) {
            selectedIndex = (byte) (selectedIndex ^ 1);
            break;
         }
         if (!confirming) {
            // Left moves the edited digit toward the thousands and right toward the units, staying
            // within 0 to 3.
            amountIndex = incrementLevel(amountIndex);
            return;
         }
         choice = (byte) (choice ^ 1);
         break;

      case 8: // 右
         if (attackLocked) {
            selectedIndex = (byte) (selectedIndex ^ 1);
            break;
         }
         if (!confirming) {
            amountIndex = decrementLevel(amountIndex);
            return;
         }
         choice = (byte) (choice ^ 1);
         break;

      case 16: // 确定
         if (attackLocked) {
            attackLocked = false;
            break;
         }
         if (!confirming) {
            confirming = true;
            break;
         }
         if (confirming) {
            if (awaitingConfirm) {
               awaitingConfirm = confirming = false;
               break;
            }
            short subMode;
            if (choice == 0) {
               subMode = decodeValue(amountBuf);
               // A zero amount sets awaitingConfirm; the next confirm clears both flags and
               // returns to editing.
               if (subMode == 0) {
                  awaitingConfirm = true;
                  break;
               }
               // 两种资源按 4:3 互换
               if (selectedIndex == 0) {
                  // Spending the first resource yields four thirds as much of the second, rounded
                  // down by integer division: 300 gives 400, and 100 gives 133.
                  activeSide = (subMode << 2) / 3;
                  if (isPlayerTurn) {
                     battle.bonusAttack -= subMode;
                     battle.attackLimit += (short) activeSide;
                  } else {
                     battle.attackPoints[battle.activeUnit] -= subMode;
                     battle.unitMorale[battle.activeUnit] += (short) activeSide;
                  }
               } else {
                  // The reverse direction yields three quarters, rounded down: 400 gives 300, and
                  // 10 gives 7.
                  activeSide = (subMode * 3) / 4;
                  if (isPlayerTurn) {
                     battle.attackLimit -= subMode;
                     battle.bonusAttack += (short) activeSide;
                  } else {
                     battle.unitMorale[battle.activeUnit] -= subMode;
                     battle.attackPoints[battle.activeUnit] += (short) activeSide;
                  }

               }
            }
            // Choice 1 skips the exchange but still ends the dialog, through phase2 or
            // moveChoice.
            if (isPlayerTurn) {
               battle.phase2 = (byte) (choice + 1);
            } else {
               battle.moveChoice((int) choice);
            }
            return;
         }
         break;
      case 32: // 返回
         // On the player's turn this falls into default and returns.
         if (isPlayerTurn) {
            battle.phase2 = (byte) 2;
         } else {
            battle.moveChoice(1);
            return;
         }
      default:
         return;
      }
   }
   /**增加操作位*/
   private static void incrementDigit(byte[] digits, byte index) {
      if (digits[index] < 9) {
         digits[index] = (byte) (digits[index] + 1);
      } else {
         digits[index] = (byte) 0;
      }
   }
   // 减小操作位
   private static void decrementDigit(byte[] digits, byte index) {
      if (digits[index] > 0) {
         digits[index] = (byte) (digits[index] - 1);
      } else
         digits[index] = (byte) 9;
   }
   /**值判定*/
   private final boolean exceedsValue(int limit, byte[] digits) {
      return decodeValue(digits) > limit;
   }
   private static short decodeValue(byte[] digits) {
      // digits[0] holds the units and digits[3] the thousands, so the value is at most 9999 and
      // fits in a short.
      return (short) (digits[3] * 1000 + digits[2] * 100 + digits[1] * 10 + digits[0]);
   }
   /**操作层级叠加*/
   private static byte incrementLevel(byte level) {
      if (level < 3) {
         level = (byte) (level + 1);
      }
      return level;
   }
   /**操作层级减少*/
   private static byte decrementLevel(byte level) {
      if (level > 0) {
         level = (byte) (level - 1);
      }
      return level;
   }
   /**把数值拆成四位十进制数字*/
   private static byte[] encodeValue(short value) {
      byte[] digits = new byte[4];
      // The lower digits are filled only when value is below 1000: 345 gives {5, 4, 3, 0}.
      digits[3] = (byte)(value/1000);
      if(digits[3]==0) {
    	     digits[2] = (byte)(value/100);
    	     digits[1] = (byte)(value/10%10);
    	     digits[0] = (byte)(value%10);
      }
      return digits;
   }
	/**
	 * 地图选城界面按键处理
	 */
   private void handleMapKey() {
      // The key that dismisses a message also sets phase2 to 1.
      if (confirmPending) {
         confirmPending = false;
         battle.phase2=(byte)1;
         return;
      }
      switch (keyAction) {
      case 1: // 上
         // The map cursor stays on rows 2 to 33 and columns 0 to 28. cityGrid is indexed
         // [row][column], and a positive cell is the id of the city there.
         if (costIndex > 2)
            costIndex = (byte) (costIndex - 1);
         break;

      case 2: // 下
         if (costIndex < 33)
            costIndex = (byte) (costIndex + 1);
         break;

      case 4: // 左
         if (cursorX > 0) {
            cursorX = (byte) (cursorX - 1);
         }
         break;
      case 8: // 右
         if (cursorX < 28) {
            cursorX = (byte) (cursorX + 1);
         }
         break;
      case 16: // 确定
         byte cityId;
         switch (battle.delay)
         {
         case 0:
            // 只能选己方城池
            if(cityGrid[costIndex][cursorX] > 0)
            {
               cityId = cityGrid[costIndex][cursorX];
               if(battle.unitIds[battle.playerIndex] == battle.unitGroup[cityId])
               {
                  battle.confirmTarget(cityId, 0);
                  return;
               }
            }
            break;

         case 1:
         case 12:
            if(cityGrid[costIndex][cursorX] > 0)
            {
               cityId = cityGrid[costIndex][cursorX];
               // The target must be a different city in the active city's group, and hasOption
               // must allow it.
               if (battle.activeUnit != cityId
                     && battle.unitGroup[battle.activeUnit] == battle.unitGroup[cityId]
                     && battle.hasOption(battle.activeUnit, cityId))
               {
                  battle.confirmTarget(cityId, 0);
               }
               return;
            }
            break;
         case 3:
            if(cityGrid[costIndex][cursorX] > 0)
            {
               cityId = cityGrid[costIndex][cursorX];
               // The target must belong to another group, be allowed by hasOption, and not be
               // inTeam.
               if ((battle.unitGroup[battle.activeUnit] != battle.unitGroup[cityId])
                     && battle.hasOption(battle.activeUnit, cityId)
                     && !battle.inTeam(cityId))
               {
                  battle.confirmTarget(cityId, 0);
               }
               return;
            }
            break;
         case 4:
         {
            if(cityGrid[costIndex][cursorX] > 0)
            {
               cityId = cityGrid[costIndex][cursorX];
                  battle.confirmTarget(cityId, 0);
                  return;
            }
         }
            break;
         case 20:
         case 21:
            if(cityGrid[costIndex][cursorX] > 0)
            {
               cityId = cityGrid[costIndex][cursorX];
               new StringBuffer().append("objCity:").append(cityId).toString();
               // 只能选他国城池
               if( (battle.unitGroup[cityId]>0 )
                     && (battle.unitGroup[battle.activeUnit] != battle.unitGroup[cityId]) )
               {
                   battle.confirmTarget(cityId, 0);
               }
               return;
            }
            break;
         case 22:
            if(cityGrid[costIndex][cursorX] > 0)
            {
               cityId = cityGrid[costIndex][cursorX];
               if(battle.unitGroup[cityId] == battle.unitIds[battle.playerIndex])
               {
                  // Picks one of the player's own cities as the acting city instead of confirming
                  // a target.
                  battle.activeUnit = cityId;
                  battle.phase2=(byte)1;
                  return;
               }
            }
            break;
         case 111:
            // 只能选空城
            if(cityGrid[costIndex][cursorX] > 0)
            {
               cityId = cityGrid[costIndex][cursorX];
               // Only cities with group 0 may be chosen; the map action is then reset to 0.
               if(battle.unitGroup[cityId] == 0)
               {
                  battle.setupGroup(cityGrid[costIndex][cursorX]);
               battle.delay=(byte)0;
               battle.setVolume((byte)8);
               return;
               }
               else
               {
                  confirmPending = true;
                  messageText = "请选择空城!";
               }
            }
            break;
         }
         break;
      case 32: // 返回
         // From the empty-city choice, back returns to screen 1 with menuState reset.
         if(battle.delay==111)
         {
            menuState=(byte)0;
            setScreen((byte) 1);
         }
         else
         {
            battle.confirmTarget((byte)1, 1);
         }
         break;
      }
      // Successful picks return above and skip this refresh; rejected picks and key moves fall
      // through to it.
      updateStatusText();
   }
}
