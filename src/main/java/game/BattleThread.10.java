package game;

/**
 * Runs the turn loop. Each pass of playTurns gives one headerMagic slot a turn: the player acts
 * through the view, and the computer takes one action per step according to mode.
 */
public final class BattleThread extends Thread
{
  public byte[] flags;
  public short[] unitIds;
  public byte[] groupCount;
  public byte[][] groupMembers;
  public short[] unitGroup;
  public short[] leaders;
  public byte[] tileTerrain;
  public short[] attackPoints;
  public short[] unitMorale;
  public short[] cellRange;
  public int[] experience;
  public byte[] levels;
  public byte[] memberCount;
  public byte[] cellWeight;
  public short[] unitScores;
  public short[] attacks2;
  public byte[] cellTerrain;
  public byte[] flags2;
  public byte[] cellRows;
  public short[][] groupUnits;
  public short[][] attackTargets;
  public short[] bonus2;
  public String[] names;
  public byte[] dexterity;
  public byte[] guards;
  public short[] attacks;
  public byte[] maxEnergy;
  public byte[] energy;
  public byte[] actionPoints3;
  public byte[] animFrames;
  public byte[] healBonus;
  public byte[] agilities;
  public byte[] eventIds;
  public boolean[] unitAvailable;
  public byte allyCount;
  public byte[] allyGroups;
  public byte mode;
  public BattleCanvas view;
  public byte phase2;
  public byte playerIndex;
  public byte activeGroup;
  public byte targetSlot;
  public byte activeUnit;
  public byte targetUnit;
  public byte actorUnit;
  public short currentTarget;
  public short[] baseTargets;
  public byte selectedCount2;
  /**
   * One marker per faction slot, 8 in all. A set marker means the slot has not been drawn yet; it
   * is cleared once drawn.
   */
  private byte[] headerMagic;
  /**
   * Start of the round loop, and the point it rewinds to when isConnected is set.
   */
  private byte battleRound;
  private byte battlePhase;
  public byte focusedCharacter;
  private byte[] activeUnitIds;
  private byte activeCount;
  public short firstTarget;
  public short cellCode;
  public byte cameraMode;
  public short baseAttack;
  public short baseDefense;
  public short[] enemyIds;
  public short[] attackIds;
  public byte aliveCount;
  public byte activeSlot2;
  public byte comboCount;
  public byte actionPoints2;
  private boolean autoMove;
  public byte[] enemyDef;
  public byte[] attackStates;
  private byte focusOrder;
  private byte colStep;
  public byte attackSteps;
  public byte colBase;
  public byte depthC;
  public boolean focusReady;
  public byte cursor;
  /**
   * Doubles as the computer's action code for the current step.
   */
  public byte delay;
  public byte planCounter;
  private boolean isConnected;
  private byte connectionState;

  /**
   * Runs up to eight passes from battleRound. It returns early only when executePending leaves
   * phase2 at 99.
   */
  private void playTurns()
  {
    for(byte round = this.battleRound; round < 8; round += (byte)1)
    {
      // pick a random faction that has not acted yet this round
      if(this.phase2 == 0)
      {
        // For a non-negative requestRedraw() value this is 1..8, the number of set markers to step
        // over.
        int qB1 = requestRedraw() % 8 + 1;
        byte b = 0;
        while(qB1 > 0)
        {
          // Walks the slots cyclically, subtracting each slot's marker; with 0/1 markers this
          // stops on the qB1-th slot still set. Example: markers {1,0,1,1,0,0,0,0} with qB1 = 5
          // count down 4,4,3,2,2,2,2,2, wrap to 1,1,0 and stop at slot 2. If every marker is 0 the
          // loop never ends, so at least one slot must still be set.
          qB1 -= this.headerMagic[b];
          if(qB1 == 0)
            break;
          b++;
          if(b == 8)
            b = 0;
        }
        // Clearing the marker keeps the slot from being drawn again; nothing in this method sets a
        // marker back.
        this.headerMagic[b] = 0;

        byte[] localFlags = this.flags;
        // flags is read one past the slot index, so flags[0] is never used as a faction here.
        this.activeGroup = localFlags[b + (byte)1];
      }

      // A slot whose faction value is zero or negative gives no turn: activeGroup falls back to
      // the last faction that acted and the pass ends.
      if(this.activeGroup <= (byte)0)
        this.activeGroup = this.connectionState;
      else
      {
        this.connectionState = this.activeGroup;
        if(this.activeGroup == this.playerIndex)
        {
          if(this.phase2 == 0)
          {
            this.focusedCharacter = clampSlotCount(this.playerIndex);
            this.delay = 0;
            this.planCounter = 0;

            handleMapKey();
            this.view.locateCursor();
            this.view.repaint();
            this.view.handleKey2();
          }
          else
            if(this.phase2 == 2)
            {
              resetView();
              this.phase2 = 0;
            }
            else
              if(this.phase2 == 4)
              {
                this.phase2 = 0;
                advance();
              }
          // Polls about every 100 ms: it runs pending key handling, repaints, and leaves only once
          // phase2 is positive. Nothing in the loop itself sets phase2, so it changes through the
          // view calls or another thread.
          long currentTimeMillis = System.currentTimeMillis();
          do {
            if(this.view.keyAction != 0)
            {
              this.view.handleKey2();
              // While the view is confirming, keyAction is kept, so the same key is handled again
              // next frame.
              if(!this.view.isConfirming)
                this.view.keyAction = 0;
            }

            if(this.phase2 > 0)
              break;

            long jTimeMillis = System.currentTimeMillis() - currentTimeMillis;
            // Sleeps only the part of 100 ms the frame did not use; an exception just shortens the
            // wait.
            if(jTimeMillis < 100L)
              try
              {
                synchronized(this)
                {
                  Thread.sleep(100L - jTimeMillis);
                }
              }
              catch(Exception exception)
              {
              }

            this.view.repaint();
            currentTimeMillis = System.currentTimeMillis();

          } while(true);

          // Rewinds to battleRound; the for-update then adds one, so the next pass is battleRound
          // + 1.
          if(this.isConnected)
          {
            round = this.battleRound;
            this.isConnected = false;
          }
          // phase2 3 ends the player's turn without a battle.
          if(this.phase2 == 3)
            this.phase2 = 0;
          if(this.phase2 == 4)
          {
            // run battle
            this.currentTarget = (short)0;
            this.phase2 = 0;
            // Battle setup: enemyIds takes selectedCount2 entries from baseTargets and attackIds
            // takes the target cell's members. Both state arrays are zeroed over the same counts
            // before computeInitiative reads them.
            this.firstTarget = this.unitIds[this.playerIndex];
            this.cellCode = this.unitGroup[this.targetUnit];
            // cameraMode holds the target cell index; it indexes memberCount, groupUnits,
            // attackPoints and unitMorale below.
            this.cameraMode = this.targetUnit;

            this.aliveCount = this.selectedCount2;
            for(byte i = (byte)0; i < this.aliveCount; i = (byte)(i + (byte)1))
              this.enemyIds[i] = this.baseTargets[i];
            for(byte i = (byte)0; i < this.aliveCount; i = (byte)(i + (byte)1))
              this.enemyDef[i] = (byte)0;
            this.activeSlot2 = this.memberCount[this.cameraMode];
            for(byte i = (byte)0; i < this.activeSlot2; i = (byte)(i + (byte)1))
              this.attackIds[i] = this.groupUnits[this.cameraMode][i];
            for(byte i = (byte)0; i < this.activeSlot2; i = (byte)(i + (byte)1))
              this.attackStates[i] = (byte)0;

            this.autoMove = false;

            this.focusOrder = (byte)1;
            this.colStep = (byte)1;
            this.attackSteps = (byte)1;
            this.colBase = (byte)1;
            this.depthC = (byte)0;
            this.actionPoints2 = (byte)0;
            this.baseAttack = this.attackPoints[this.cameraMode];
            this.baseDefense = this.unitMorale[this.cameraMode];
            this.focusReady = true;
            this.cursor = (byte)-1;
            this.comboCount = computeInitiative(this.enemyIds, this.aliveCount, this.enemyDef, this.comboCount);
            findFreeGeneralSlot();

            this.view.clearWarFlag();
            this.view.initCenterPos();
            this.view.showStartInfo();

            uploadSaveData();
            this.phase2 = 0;
            // After playTurn, phase2 0 keeps playing, 2 or 3 runs runBattle, 5 and 6 show a prompt
            // and send a command, and any other positive value ends the battle.
            while(true)
            {
              playTurn();
              if(this.phase2 != 2 && this.phase2 != 3)
              {
                if(this.phase2 == 5)
                {
                  this.phase2 = 0;
                  showNotice();
                  // showNotice leaves the choice in phase2: 1 to 4 send commands 11, 10, 12 and
                  // 13, and anything else sends nothing. phase2 goes back to 5 so the next
                  // playTurn resumes that state.
                  switch(this.phase2)
                  {
                  case 1:
                    sendCommand((byte)11);
                    break;

                  case 2:
                    sendCommand((byte)10);
                    break;

                  case 3:
                    sendCommand((byte)12);
                    break;

                  case 4:
                    sendCommand((byte)13);
                    break;
                  }
                  this.phase2 = 5;
                  this.view.resetWarFlags();
                  continue;
                }
                if(this.phase2 == 6)
                {
                  // Unlike 5, phase2 is not cleared first, so if showWarning leaves it at 6
                  // nothing is sent.
                  showWarning();
                  switch(this.phase2)
                  {
                  case 1:
                    this.sendCommand((byte)14);
                    break;

                  case 2:
                    this.sendCommand((byte)10);
                    break;
                  }
                  this.phase2 = 6;
                  this.view.resetWarFlags();
                  continue;
                }
                if(this.phase2 > 0)
                {
                  // With the for-update, this repeats the same round index.
                  round--;
                  executePending();
                  // 99 from executePending ends playTurns.
                  if(this.phase2 == 99)
                  {
                    this.phase2 = 0;
                    return;
                  }
                  break;
                }
              }
              else
              {
                // phase2 is saved around runBattle and setScreen and put back afterwards; if
                // runMode() is false it becomes 4.
                byte oEK = this.phase2;
                runBattle();
                this.view.setScreen((byte)20);
                this.view.resetWarFlags();
                this.phase2 = oEK;
                if(!runMode())
                  this.phase2 = 4;
              }
            }
          }
          // The player's turn is done, so the computer branch below is skipped.
          continue;
        }

        // computer-controlled faction
        this.view.repaint();
        // serviceRepaints makes the map draw before the computer starts choosing.
        this.view.serviceRepaints();
        long startTime = System.currentTimeMillis();
        this.phase2 = 0;
        byte b22 = clampSlotCount(this.activeGroup);
        // Each step takes at most one action, tried in order: attack, reinforce, move, energy,
        // event, balance, then the mode's default. Every branch ends the step, so the faction gets
        // clampSlotCount(activeGroup) actions.
        while(this.battlePhase < b22)
        {
          this.battlePhase += (byte)1;
          // delay holds the action chosen for this step: -1 none, 3 attack, 2 reinforce, 1 move,
          // 19 energy, 8 event, 12 balance. Each stage acts only on its own code.
          this.delay = (byte)-1;
          this.activeUnit = (byte)0;
          this.targetUnit = (byte)0;
          System.gc();
          splitFrontier(this.activeGroup);

          // find the best attack and its score
          int iE;
          // Mode 1 scans the faction's own cell list; the other modes scan activeUnitIds. The
          // else-if below covers every mode except 1 and 2, and the final else is mode 2.
          if(this.mode == 1)
          {
            iE = -1001;
            boolean boo = hasOwnSlot();
            for(byte b7 = (byte)0; b7 < this.groupCount[this.activeGroup]; b7 += (byte)1)
            {
              byte lastActiveUnit = this.groupMembers[this.activeGroup][b7];
              if(this.memberCount[lastActiveUnit] > (byte)2)
              {
                for(byte inNeighborIndex = (byte)0; inNeighborIndex < this.adjacencyCounts[lastActiveUnit]; inNeighborIndex += (byte)1)
                {
                  byte maneuverNeighbor = this.adjacency[lastActiveUnit][inNeighborIndex];
                  // Cells in the acting cell's own group are never targets; when hasOwnSlot() is
                  // true, the player's group is spared too.
                  if((this.unitGroup[lastActiveUnit] != this.unitGroup[maneuverNeighbor]) && (!boo || (this.unitGroup[maneuverNeighbor] != this.unitGroup[this.playerIndex])))
                  {
                    int currentVal = scoreMove(lastActiveUnit, maneuverNeighbor);
                    if(currentVal > iE)
                    {
                      iE = currentVal;
                      this.activeUnit = lastActiveUnit;
                      this.targetUnit = maneuverNeighbor;
                    }
                  }
                }
              }
            }
            // Any scored target lifts iE above its start of -1001, so this holds once a target
            // scored -1000 or more.
            if(iE >= -1000)
              this.delay = (byte)3;
          }
          else if(this.mode != 2)
          {
            byte currentTargetUnit = (byte)0;
            iE = 99999;
            boolean higherScore = false;
            // Membership in allyGroups spares the player's group as a target below.
            for(byte c = (byte)0; c < this.allyCount; c += (byte)1)
            {
              if(this.allyGroups[c] == this.activeGroup)
              {
                higherScore = true;
                break;
              }
            }
            this.delay = (byte)-1;
            for(byte b7 = (byte)0; b7 < this.activeCount; b7 += (byte)1)
            {
              byte thisUnit = this.activeUnitIds[b7];
              // A cell may attack only if its morale covers its score: (morale / 4) * 1000 / 45,
              // with integer division at each step, must reach unitScores. Example: morale 180
              // allows up to 1000, morale 179 only 977.
              if((this.memberCount[thisUnit] > (byte)1) && ((this.unitMorale[thisUnit] / (short)4) * 1000 / (short)45 >= this.unitScores[thisUnit]))
              {
                // Starting each cell at the overall best means only targets that beat every
                // earlier cell set currentTargetUnit.
                int unitBest = iE;
                int currentBestMove = -10000;
                for(byte inNeighborIndex = (byte)0; inNeighborIndex < this.adjacencyCounts[thisUnit]; inNeighborIndex += (byte)1)
                {
                  byte maneuverNeighbor = this.adjacency[thisUnit][inNeighborIndex];
                  if(this.unitGroup[thisUnit] != this.unitGroup[maneuverNeighbor] && (!higherScore || (this.unitGroup[maneuverNeighbor] != this.unitGroup[this.playerIndex])))
                  {
                    int proposedMove = scoreMove(thisUnit, maneuverNeighbor);
                    if(proposedMove > unitBest)
                    {
                      unitBest = proposedMove;
                      currentTargetUnit = maneuverNeighbor;
                    }
                  }
                }
                if(unitBest > iE)
                {
                  // penalise the attack when another hostile neighbour is very strong
                  for(byte inNeighborIndex = (byte)0; inNeighborIndex < this.adjacencyCounts[thisUnit]; inNeighborIndex += (byte)1)
                  {
                    byte maneuverNeighbor = this.adjacency[thisUnit][inNeighborIndex];
                    if(this.unitGroup[thisUnit] == this.unitGroup[maneuverNeighbor] || maneuverNeighbor == currentTargetUnit)
                      continue;
                    int f5 = sumRatings(this.groupUnits[maneuverNeighbor], this.memberCount[maneuverNeighbor]);
                    if(f5 > currentBestMove)
                      currentBestMove = f5;
                  }
                  // Only the part of the strongest other hostile neighbour's rating above 100000
                  // is deducted. Example: a rating of 130000 lowers the score by 30000; ratings up
                  // to 100000 cost nothing.
                  currentBestMove -= 100000;
                  if(currentBestMove > 0)
                    unitBest -= currentBestMove;

                  if(unitBest > iE)
                  {
                    iE = unitBest;
                    this.activeUnit = thisUnit;
                    this.targetUnit = currentTargetUnit;
                  }
                }
              }
            }
            // This mode only attacks with a score of at least 100000.
            if(iE >= 100000)
              this.delay = (byte)3;
          }
          else
          {
            iE = 999;
            boolean boo = hasOwnSlot();
            this.delay = (byte)-1;
            for(byte b7 = (byte)0; b7 < this.activeCount; b7 += (byte)1)
            {
              byte thisUnit = this.activeUnitIds[b7];
              if(this.memberCount[thisUnit] > (byte)2)
              {
                for(byte inNeighborIndex = (byte)0; inNeighborIndex < this.adjacencyCounts[thisUnit]; inNeighborIndex += (byte)1)
                {
                  byte maneuverNeighbor = this.adjacency[thisUnit][inNeighborIndex];
                  if((this.unitGroup[thisUnit] != this.unitGroup[maneuverNeighbor]) && (!boo || (this.unitGroup[maneuverNeighbor] != this.unitIds[this.playerIndex])))
                  {
                    int proposedValue = scoreMove(thisUnit, maneuverNeighbor);
                    if(proposedValue > iE)
                    {
                      iE = proposedValue;
                      this.activeUnit = thisUnit;
                      this.targetUnit = maneuverNeighbor;
                    }
                  }
                }
              }
            }
            // The start of 999 means an attack needs a score of at least 1000.
            if(iE >= 1000)
              this.delay = (byte)3;
          }
          int iE2 = iE;

          // attack, with a chance that grows with the score
          if(this.delay == 3)
          {
            int largestEdgeByMode;
            int attackChance;
            if(this.mode == 1)
            {
              if(iE2 < 0)
                largestEdgeByMode = -1;
              else
                largestEdgeByMode = iE2 / 1000;
              switch(largestEdgeByMode)
              {
              case -1:
                attackChance = 5;
                break;
              case 0:
                attackChance = 10;
                break;
              case 1:
                attackChance = 20;
                break;
              case 2:
                attackChance = 50;
                break;
              case 3:
                attackChance = 70;
                break;
              default:
                attackChance = 80;
                break;
              }
              // A non-negative roll of 0..249 keeps the attack with probability (attackChance + 1)
              // / 250, e.g. 51 in 250 for bucket 2. Negative scores fall in bucket -1.
              if((requestRedraw() % 250) > attackChance)
                this.delay = (byte)-1;
            }
            else if(this.mode == 2)
            {
              largestEdgeByMode = iE2 / 1000;
              switch(largestEdgeByMode)
              {
              case 1:
                attackChance = 20;
                break;
              case 2:
                attackChance = 50;
                break;
              case 3:
                attackChance = 70;
                break;
              default:
                attackChance = 80;
                break;
              }
              // Here iE is at least 1000, so buckets start at 1; the attack is kept on
              // (attackChance + 1) rolls in 100.
              if((requestRedraw() % 100) > attackChance)
                this.delay = (byte)-1;
            }
            else
            {
              // Scores here are at least 100000, so buckets, in units of 100000, start at 1.
              largestEdgeByMode = iE2 / 100000;
              switch(largestEdgeByMode)
              {
              case 1:
                attackChance = 50;
                break;
              case 2:
                attackChance = 80;
                break;
              default:
                attackChance = 90;
                break;
              }
              if((requestRedraw() % 100) > attackChance)
                this.delay = (byte)-1;
            }
            if(this.delay == 3)
            {
              // planTurn gets the score bucket. If it leaves phase2 at 3, this faction's actions
              // end and the battle is handled after the loop.
              planTurn(largestEdgeByMode);
              if(this.phase2 == 3)
                break;
              continue;
            }
          }

          // reinforce a unit that is below full strength
          if(this.mode == 1)
          {
            if((requestRedraw() % 3) <= 0)
            {
              for(byte b7 = (byte)0; b7 < this.groupCount[this.activeGroup]; b7 += (byte)1)
              {
                byte thisUnit = this.groupMembers[this.activeGroup][b7];
                // A cell qualifies only if it is below full strength, has at least 50 attack
                // points or a banked attacks2, and touches a cell of another group. The first such
                // cell is taken.
                if(this.unitScores[thisUnit] < this.memberCount[thisUnit] * 1000)
                  if((this.attackPoints[thisUnit] >= 50) || (this.attacks2[thisUnit] > (short)0))
                  {
                    for(byte inNeighborIndex = (byte)0; inNeighborIndex < this.adjacencyCounts[thisUnit]; inNeighborIndex += (byte)1)
                    {
                      byte maneuverNeighbor = this.adjacency[thisUnit][inNeighborIndex];
                      if(this.unitGroup[maneuverNeighbor] != this.unitGroup[thisUnit])
                      {
                        this.delay = (byte)2;
                        this.activeUnit = thisUnit;
                        break;
                      }
                    }
                  }
                if(this.delay == 2)
                  break;
              }
            }
          }
          else if(this.mode == 2)
          {
            int delta = 0;
            if((requestRedraw() % 3) <= 1)
            {
              for(byte iB = (byte)0; iB < this.activeCount; iB += (byte)1)
              {
                byte thisUnit = this.activeUnitIds[iB];
                int deltaB = this.memberCount[thisUnit] * 1000;
                deltaB -= this.unitScores[thisUnit];
                if(deltaB <= 0)
                  continue;

                if((this.attackPoints[thisUnit] >= 50) || (this.attacks2[thisUnit] > (short)0))
                {
                  // The gain is capped at what the points above 50 can buy, at 5 score per point.
                  // Example: 130 attack points cap it at 400. On equal gains the later cell wins.
                  int temp543B = (this.attackPoints[thisUnit] - 50) * 5;
                  if(deltaB > temp543B)
                    deltaB = temp543B;
                  if(deltaB < delta)
                    continue;
                  delta = deltaB;
                  this.activeUnit = thisUnit;
                }
              }
              if(delta > 0)
                this.delay = (byte)2;
            }
          }
          else
          {
            this.activeUnit = 0;
            int delta = -10000000;
            for(byte iB = (byte)0; iB < this.activeCount; iB += (byte)1)
            {
              byte thisUnit = this.activeUnitIds[iB];
              int deltaB = this.memberCount[thisUnit] * 1000;
              deltaB -= this.unitScores[thisUnit];
              if(deltaB <= 0)
                continue;

              if((this.attackPoints[thisUnit] >= 50) || (this.attacks2[thisUnit] > (short)0))
              {
                for(byte inNeighborIndex = (byte)0; inNeighborIndex < this.adjacencyCounts[thisUnit]; inNeighborIndex += (byte)1)
                {
                  byte maneuverNeighbor = this.adjacency[thisUnit][inNeighborIndex];
                  if(this.unitGroup[thisUnit] != this.unitGroup[maneuverNeighbor])
                  {
                    // The arguments are swapped compared with the attack search, so this rates a
                    // hostile neighbour moving onto this cell; the most threatened cell gets
                    // reinforced.
                    int temp543B = scoreMove(maneuverNeighbor, thisUnit);
                    if(temp543B > delta)
                    {
                      this.activeUnit = thisUnit;
                      delta = temp543B;
                    }
                  }
                }
              }
            }
            // Cell 0 doubles as "none found" here, so it is never reinforced in this mode.
            if(this.activeUnit != 0)
              this.delay = (byte)2;
          }
          if(this.delay == 2)
          {
            // A cell's full score is 1000 per member. strengthBonus is what is missing; shortfall
            // is what remains after the banked attacks2 is used.
            int tempEXP = this.memberCount[this.activeUnit] * 1000;
            int strengthBonus = tempEXP - this.unitScores[this.activeUnit];
            int shortfall = strengthBonus - this.attacks2[this.activeUnit];

            if(shortfall <= 0)
            {
              this.unitScores[this.activeUnit] = (short)tempEXP;
              this.attacks2[this.activeUnit] -= strengthBonus;
            }
            else
            {
              this.unitScores[this.activeUnit] += this.attacks2[this.activeUnit];
              // Cost is 20 attack points per started 100 of shortfall, and each 20 points buys 100
              // score. Example: shortfall 250 gives 3 blocks costing 60 points and buying 300, so
              // 50 is banked in attacks2.
              int temp543B = (shortfall - 1) / 100 + 1;
              temp543B *= 20;
              if(this.attackPoints[this.activeUnit] >= temp543B)
              {
                this.attackPoints[this.activeUnit] -= temp543B;
                this.unitScores[this.activeUnit] = (short)tempEXP;
                this.attacks2[this.activeUnit] = (short)((temp543B * 5) - shortfall);
              }
              else
              {
                this.attacks2[this.activeUnit] = 0;
                // Without enough points, only whole blocks of 20 are spent, after the bank is
                // emptied. Example: 55 attack points spend 40 and add 200 score.
                temp543B = (this.attackPoints[this.activeUnit] / 20) * 20;
                this.unitScores[this.activeUnit] += temp543B * 5;
                this.attackPoints[this.activeUnit] -= temp543B;
              }
            }

            byte j2;
            // Spreads the score over the members: each full 1000 fills one member and the next
            // member gets the remainder. Example: score 2350 with 3 members gives 1000, 1000, 350.
            for(j2 = (byte)0; j2 < this.unitScores[this.activeUnit] / 1000; j2 += (byte)1)
            {
              this.attacks[this.groupUnits[this.activeUnit][j2]] = (short)1000;
            }
            // When the score equals the full 1000 per member, j2 has already reached memberCount
            // and this write is skipped, keeping it inside the member list.
            if(j2 < this.memberCount[this.activeUnit])
            {
              this.attacks[this.groupUnits[this.activeUnit][j2]] = (short)(this.unitScores[this.activeUnit] % 1000);
            }

            continue;
          }

          // move units between neighbouring cells of the same side
          int gP;
          moveSearch:
          {
            if(this.mode == 1)
            {
              if((requestRedraw() % 3) <= 0)
              {
                for(byte b7 = (byte)0; b7 < this.groupCount[this.activeGroup]; b7 += (byte)1)
                {
                  byte thisUnit = this.groupMembers[this.activeGroup][b7];
                  // bit 1: friendly neighbour, bit 2: hostile neighbour
                  byte sides = 0;
                  byte iB;
                  for(iB = (byte)0; iB < this.adjacencyCounts[thisUnit]; iB += (byte)1)
                  {
                    if(this.unitGroup[this.adjacency[thisUnit][iB]] == this.unitGroup[thisUnit])
                      sides |= 1;
                    else
                      sides |= 2;
                    if(sides == 3)
                      break;
                  }
                  if(iB >= this.adjacencyCounts[thisUnit])
                    break;
                  // Cells with fewer than 3 members pull from a friendly neighbour that has more
                  // than one. A frontier neighbour must have at least 4 and gives half the
                  // difference (7 and 2 move 2); an interior neighbour gives all but one.
                  if(this.memberCount[thisUnit] < 3)
                  {
                    for(byte nB = (byte)0; nB < this.adjacencyCounts[thisUnit]; nB += (byte)1)
                    {
                      byte neighborUnit = this.adjacency[thisUnit][nB];
                      if((this.unitGroup[neighborUnit] == this.unitGroup[thisUnit]) && (this.memberCount[neighborUnit] > 1))
                      {
                        int dC;
                        if(isFrontier(neighborUnit))
                        {
                          if(this.memberCount[neighborUnit] < 4)
                            continue;
                          dC = (this.memberCount[neighborUnit] - this.memberCount[thisUnit]) / 2;
                        }
                        else
                        {
                          dC = this.memberCount[neighborUnit] - 1;
                        }

                        this.delay = (byte)1;
                        this.activeUnit = thisUnit;
                        this.targetUnit = neighborUnit;
                        gP = dC;
                        break moveSearch;
                      }
                    }
                  }
                  else if(this.memberCount[thisUnit] < 6)
                  {
                    for(byte nB = (byte)0; nB < this.adjacencyCounts[thisUnit]; nB += (byte)1)
                    {
                      byte neighborUnit = this.adjacency[thisUnit][nB];
                      if((this.unitGroup[neighborUnit] == this.unitGroup[thisUnit]) && (this.memberCount[neighborUnit] > 2) && !isFrontier(neighborUnit))
                      {
                        this.delay = (byte)1;
                        this.activeUnit = thisUnit;
                        this.targetUnit = neighborUnit;
                        gP = this.memberCount[neighborUnit] - 2;
                        break moveSearch;
                      }
                    }
                  }
                }
              }
              // Reached only when nothing was picked; a pick leaves the block through break
              // moveSearch with gP already set.
              gP = 0;
            }
            else if(this.mode == 2)
            {
              int delta = -20000;
              int nn = 0;
              this.activeUnit = 0;
              this.targetUnit = 0;
              if((requestRedraw() % 3) > 1)
              {
                gP = 0;
              }
              else
              {
                for(byte aB = (byte)0; aB < this.activeCount; aB += (byte)1)
                {
                  byte thisUnit = this.activeUnitIds[aB];
                  // 10 members counts as full, and such cells are never filled.
                  if(this.memberCount[thisUnit] == (byte)10)
                    continue;
                  int currentDelta = maxNeighborStrengthGap(thisUnit);
                  // A later cell must have a strictly higher gain to replace the pick.
                  if(currentDelta <= delta)
                    continue;

                  // The interior friendly neighbour with the most members is preferred and gives
                  // all but one. A frontier neighbour is used only when there is no interior donor
                  // and this cell gains something, and only if its own gain is at least 2000 below
                  // this cell's.
                  byte bestStack3 = 1;
                  int bestDelta = currentDelta - 1999;
                  for(byte bN = (byte)0; bN < this.adjacencyCounts[thisUnit]; bN += (byte)1)
                  {
                    byte thisEdge = this.adjacency[thisUnit][bN];
                    if((this.unitGroup[thisEdge] == this.unitGroup[thisUnit]) && (this.memberCount[thisEdge] > (byte)1))
                    {
                      if(!isFrontier(thisEdge))
                      {
                        if(this.memberCount[thisEdge] > bestStack3)
                        {
                          this.targetUnit = thisEdge;
                          bestStack3 = this.memberCount[thisEdge];
                        }
                      }
                      else if(bestStack3 == 1 && currentDelta > 0)
                      {
                        int bestForNeighbor = maxNeighborStrengthGap(thisEdge);
                        if(bestForNeighbor < bestDelta)
                        {
                          this.targetUnit = thisEdge;
                          bestDelta = bestForNeighbor;
                        }
                      }
                    }
                  }

                  int moveCount;
                  if(bestStack3 > 1)
                    moveCount = bestStack3 - 1;
                  else if(bestDelta < currentDelta - 1999)
                  {
                    // Half the gain gap moves, never more than this cell's gain.
                    moveCount = (currentDelta - bestDelta) / 2;
                    if(moveCount > currentDelta)
                      moveCount = currentDelta;
                  }
                  else
                    moveCount = 0;
                  if(moveCount != 0)
                  {
                    this.activeUnit = thisUnit;
                    this.delay = 1;
                    delta = currentDelta;
                    nn = moveCount;
                  }
                }
                gP = nn;
              }
            }
            else
            {
              int delta = -20000;
              this.activeUnit = 0;
              this.targetUnit = 0;
              int nn = 0;
              for(byte iB = (byte)0; iB < this.activeCount; iB += (byte)1)
              {
                byte thisUnit = this.activeUnitIds[iB];
                if(this.memberCount[thisUnit] == (byte)10)
                  continue;
                int currentDelta = maxEnemyThreat(thisUnit);
                if(currentDelta <= delta)
                  continue;

                byte bestStack2 = 1;
                // Same rule as mode 2, using maxEnemyThreat and a gap of at least 200000.
                // targetUnit is cleared for each cell, so it shows whether a frontier donor was
                // found.
                int bestDelta = currentDelta - 199999;
                this.targetUnit = 0;
                for(byte bN = (byte)0; bN < this.adjacencyCounts[thisUnit]; bN += (byte)1)
                {
                  byte thisEdge = this.adjacency[thisUnit][bN];
                  if((this.unitGroup[thisEdge] == this.unitGroup[thisUnit]) && (this.memberCount[thisEdge] > (byte)1))
                  {
                    if(!isFrontier(thisEdge))
                    {
                      if(this.memberCount[thisEdge] > bestStack2)
                      {
                        this.targetUnit = thisEdge;
                        bestStack2 = this.memberCount[thisEdge];
                      }
                    }
                    else if(bestStack2 == 1 && currentDelta > 0)
                    {
                      int bestForNeighbor = maxEnemyThreat(thisEdge);
                      if(bestForNeighbor < bestDelta)
                      {
                        this.targetUnit = thisEdge;
                        bestDelta = bestForNeighbor;
                      }
                    }
                  }
                }

                if(bestStack2 > 1)
                  nn = bestStack2 - 1;
                else if(this.targetUnit != 0)
                {
                  nn = (currentDelta - bestDelta) / 2;
                  if(nn > currentDelta)
                    nn = currentDelta;
                }
                else
                  nn = 0;
                if(nn != 0)
                {
                  this.activeUnit = thisUnit;
                  this.delay = 1;
                  delta = currentDelta;
                }
              }
              gP = nn;
            }
          }

          if(this.delay == 1)
          {
            transferTroops(gP);
            continue;
          }

          // restore the energy of a worn-out unit
          if(this.mode == 1)
          {
            if((requestRedraw() % 3) <= 0)
            {
              lowEng2:
              for(byte b7 = (byte)0; b7 < this.groupCount[this.activeGroup]; b7 += (byte)1)
              {
                byte thisUnit = this.groupMembers[this.activeGroup][b7];
                // Energy restore needs bit value 4 in flags2, at least 100 attack points and, in
                // mode 1, a frontier cell. It takes the first member more than 40 below its max
                // energy.
                if(((this.flags2[thisUnit] & 4) == 4) && (this.attackPoints[thisUnit] >= 100) && isFrontier(thisUnit))
                {
                  for(byte b4 = (byte)0; b4 < this.memberCount[thisUnit]; b4 += (byte)1)
                  {
                    if((this.maxEnergy[this.groupUnits[thisUnit][b4]] - 40) > this.energy[this.groupUnits[thisUnit][b4]])
                    {
                      this.delay = (byte)19;
                      this.activeUnit = thisUnit;
                      this.currentTarget = this.groupUnits[thisUnit][b4];
                      break lowEng2;
                    }
                  }
                }
              }
            }
          }
          else if(this.mode == 2)
          {
            if((requestRedraw() % 3) <= 1)
            {
              lowEng2B:
              for(byte iB = (byte)0; iB < this.activeCount; iB += (byte)1)
              {
                byte thisUnit = this.activeUnitIds[iB];
                // Mode 2 drops the frontier requirement and acts on 2 rolls in 3.
                if(((this.flags2[thisUnit] & 4) == 4) && (this.attackPoints[thisUnit] >= 100))
                {
                  for(byte b4 = (byte)0; b4 < this.memberCount[thisUnit]; b4 += (byte)1)
                  {
                    if((this.maxEnergy[this.groupUnits[thisUnit][b4]] - 40) > this.energy[this.groupUnits[thisUnit][b4]])
                    {
                      this.delay = (byte)19;
                      this.activeUnit = thisUnit;
                      this.currentTarget = this.groupUnits[thisUnit][b4];
                      break lowEng2B;
                    }
                  }
                }
              }
            }
          }
          else
          {
            byte bestEnergy = (byte)-1;
            for(byte iB = (byte)0; iB < this.activeCount; iB += (byte)1)
            {
              byte thisUnit = this.activeUnitIds[iB];
              if(((this.flags2[thisUnit] & 4) == 4) && (this.attackPoints[thisUnit] >= 100))
              {
                for(byte b4 = (byte)0; b4 < this.memberCount[thisUnit]; b4 += (byte)1)
                {
                  if((this.maxEnergy[this.groupUnits[thisUnit][b4]] - 30) > this.energy[this.groupUnits[thisUnit][b4]])
                  {
                    if(this.animFrames[this.groupUnits[thisUnit][b4]] > this.actionPoints3[this.groupUnits[thisUnit][b4]])
                    {
                      if(((this.animFrames[this.groupUnits[thisUnit][b4]])) > bestEnergy)
                      {
                        bestEnergy = (this.animFrames[this.groupUnits[thisUnit][b4]]);
                        this.activeUnit = thisUnit;
                        this.currentTarget = this.groupUnits[thisUnit][b4];
                      }
                    }
                    else
                    {
                      if(((this.actionPoints3[this.groupUnits[thisUnit][b4]])) > bestEnergy)
                      {
                        bestEnergy = this.actionPoints3[this.groupUnits[thisUnit][b4]];
                        this.activeUnit = thisUnit;
                        this.currentTarget = this.groupUnits[thisUnit][b4];
                      }
                    }
                    this.delay = (byte)19;
                    this.activeUnit = thisUnit;
                    this.currentTarget = this.groupUnits[thisUnit][b4];
                  }
                }
              }
            }
            if(bestEnergy >= (byte)0)
              this.delay = (byte)19;
          }
          if(this.delay == 19)
          {
            restoreEnergy();
            continue;
          }

          // raise the event value of a weak member unit
          if(this.mode == 1)
          {
            if((requestRedraw() % 5) <= 0)
            {
              lowEng3:
              for(byte b7 = (byte)0; b7 < this.groupCount[this.activeGroup]; b7 += (byte)1)
              {
                byte thisUnit = this.groupMembers[this.activeGroup][b7];
                // A cell qualifies with at least 200 attack points or with stock in cellTerrain.
                if((this.attackPoints[thisUnit] >= 200) || (this.cellTerrain[thisUnit] != (byte)0))
                {
                  for(byte b4 = (byte)0; b4 < this.memberCount[thisUnit]; b4 += (byte)1)
                  {
                    if(this.eventIds[this.groupUnits[thisUnit][b4]] < (byte)50)
                    {
                      this.delay = (byte)8;
                      this.activeUnit = thisUnit;
                      this.currentTarget = this.groupUnits[thisUnit][b4];
                      break lowEng3;
                    }
                  }
                }
              }
            }
          }
          else if(this.mode == 2)
          {
            byte bestCounts = (byte)100;
            if((requestRedraw() % 2) <= 0)
            {
              for(byte b8 = (byte)0; b8 < this.groupCount[this.activeGroup]; b8 += (byte)1)
              {
                byte thisUnit = this.groupMembers[this.activeGroup][b8];
                if((this.attackPoints[thisUnit] >= 200) || (this.cellTerrain[thisUnit] != (byte)0))
                {
                  for(byte b4 = (byte)0; b4 < this.memberCount[thisUnit]; b4 += (byte)1)
                  {
                    if(this.eventIds[this.groupUnits[thisUnit][b4]] < bestCounts)
                    {
                      this.activeUnit = thisUnit;
                      this.currentTarget = this.groupUnits[thisUnit][b4];
                      bestCounts = this.eventIds[this.groupUnits[thisUnit][b4]];
                    }
                  }
                }
              }
              // The weakest member is raised only if it is below 70; above 35 it also needs a
              // further coin flip.
              if(bestCounts < 70 && (bestCounts <= (byte)35 || (requestRedraw() % 2) <= 0))
                this.delay = (byte)8;
            }
          }
          else
          {
            byte val = (byte)-1;
            byte overflowDamage = (byte)0;
            if((requestRedraw() % 2) <= 0)
            {
              for(byte b8 = (byte)0; b8 < this.groupCount[this.activeGroup]; b8 += (byte)1)
              {
                byte thisUnit = this.groupMembers[this.activeGroup][b8];
                if((this.attackPoints[thisUnit] >= 200) || (this.cellTerrain[thisUnit] != (byte)0))
                {
                  for(byte b4 = (byte)0; b4 < this.memberCount[thisUnit]; b4 += (byte)1)
                  {
                    byte newDamage;
                    byte nVal = (byte)val;
                    byte currentUnitVal = this.animFrames[this.groupUnits[thisUnit][b4]] > this.actionPoints3[this.groupUnits[thisUnit][b4]] ? this.animFrames[this.groupUnits[thisUnit][b4]] : this.actionPoints3[this.groupUnits[thisUnit][b4]];
                    // rank how urgent this unit is; higher ranks win
                    int eventVal = this.eventIds[this.groupUnits[thisUnit][b4]];
                    // Ranks 1 to 7 replace the pick only if they beat the current rank, and only
                    // if the larger of animFrames and actionPoints3 is above the pick's value
                    // (rank 1 also accepts an equal value). Rank 8 has no rank test, so a later
                    // rank-8 member with a higher value replaces an earlier one.
                    newDamage = (currentUnitVal >= 80) && (currentUnitVal > nVal) && (eventVal <= 35) ? (byte)8 : (overflowDamage < (byte)8) && (currentUnitVal >= 80) && (currentUnitVal > nVal) && (eventVal <= 50) ? (byte)7 : (overflowDamage < (byte)7) && (currentUnitVal > nVal) && (eventVal <= 35) ? (byte)6 : (overflowDamage < (byte)6) && (currentUnitVal >= 80) && (currentUnitVal > nVal) && (eventVal <= 70) ? (byte)5 : (overflowDamage < (byte)5) && (currentUnitVal > nVal) && (eventVal < 50) ? (byte)4 : (overflowDamage < (byte)4) && (currentUnitVal >= 90) && (currentUnitVal > nVal) && (eventVal < 90) ? (byte)3 : (overflowDamage < (byte)3) && (currentUnitVal >= 80) && (currentUnitVal > nVal) && (eventVal < 90) ? (byte)2 : (overflowDamage < (byte)2) && (currentUnitVal >= nVal) && (eventVal < 70) ? (byte)1 : overflowDamage;
                    if(newDamage > 0)
                    {
                      this.activeUnit = thisUnit;
                      this.currentTarget = this.groupUnits[thisUnit][b4];
                      val = this.animFrames[this.currentTarget] > this.actionPoints3[this.currentTarget] ? this.animFrames[this.currentTarget] : this.actionPoints3[this.currentTarget];
                      overflowDamage = newDamage;
                    }
                  }
                }
              }
              byte moda = (byte)(requestRedraw() % 10);
              // Rank sets the chance of acting for non-negative rolls: ranks 1-2 act on 1 roll in
              // 10, ranks 3-4 on 3 in 10, rank 5 on half, and rank 6 and up always.
              switch(overflowDamage)
              {
              case 0:
                break;

              case 1:
              case 2:
                if(moda >= 9)
                  this.delay = (byte)8;
                break;

              case 3:
              case 4:
                if(moda >= 7)
                  this.delay = (byte)8;
                break;

              case 5:
                if(moda >= 5)
                  this.delay = (byte)8;
                break;

              default:
                this.delay = (byte)8;
                break;
              }
            }
          }
          if(this.delay == 8)
          {
            // Stock in cellTerrain is used first and gives rollSlots(200); otherwise 100 attack
            // points pay for rollSlots(100).
            if(this.cellTerrain[this.activeUnit] > (byte)0)
            {
              this.eventIds[this.currentTarget] += rollSlots(200);
              this.cellTerrain[this.activeUnit] -= (byte)1;
            }
            else
            {
              this.eventIds[this.currentTarget] += rollSlots(100);
              this.attackPoints[this.activeUnit] -= 100;
            }
            // eventIds is a byte, so the += above wraps past 127. A result over 99, or one wrapped
            // to zero or below, is pinned at 99. Example: 90 plus a roll of 50 is 140, wraps to
            // -116 and becomes 99.
            if(this.eventIds[this.currentTarget] > (byte)99 || this.eventIds[this.currentTarget] <= (byte)0)
              this.eventIds[this.currentTarget] = (byte)99;
            continue;
          }

          // shift points into a weak cell from a strong neighbour
          int boolIdx2;
          balanceSearch:
          {
            if(this.mode == 1)
            {
              if((requestRedraw() % 3) <= 0)
              {
                for(byte b7 = (byte)0; b7 < this.groupCount[this.activeGroup]; b7 += (byte)1)
                {
                  byte thisUnit = this.groupMembers[this.activeGroup][b7];
                  // A frontier cell whose attack plus morale is under 400 draws from a friendly
                  // neighbour. The source is a frontier neighbour with 1500 or more (flag 1) or an
                  // interior one with 800 or more (flag 0), and the first match is taken.
                  if(isFrontier(thisUnit) && ((this.attackPoints[thisUnit] + this.unitMorale[thisUnit]) < 400))
                  {
                    for(byte inNeighborIndex = (byte)0; inNeighborIndex < this.adjacencyCounts[thisUnit]; inNeighborIndex += (byte)1)
                    {
                      byte maneuverNeighbor = this.adjacency[thisUnit][inNeighborIndex];
                      if(this.unitIds[this.activeGroup] == this.unitGroup[maneuverNeighbor])
                      {
                        int fromFrontier;
                        if(isFrontier(maneuverNeighbor) && (this.attackPoints[maneuverNeighbor] + this.unitMorale[maneuverNeighbor]) >= 1500)
                        {
                          fromFrontier = 1;
                        }
                        else
                        {
                          if(isFrontier(maneuverNeighbor) || (this.attackPoints[maneuverNeighbor] + this.unitMorale[maneuverNeighbor]) < 800)
                            continue;
                          fromFrontier = 0;
                        }
                        this.delay = (byte)12;
                        this.activeUnit = thisUnit;
                        this.targetUnit = maneuverNeighbor;
                        boolIdx2 = fromFrontier;
                        break balanceSearch;
                      }
                    }
                  }
                }
              }
              boolIdx2 = 0;
            }
            else if(this.mode == 2)
            {
              int chosenSource = 0;
              short minDeltaFull = (short)10000;
              int bestDelta = 0;
              this.activeUnit = (byte)0;
              this.targetUnit = (byte)0;
              if((requestRedraw() % 2) > 1)
              {
                boolIdx2 = 0;
              }
              else
              {
                for(byte iB = (byte)0; iB < this.activeCount; iB += (byte)1)
                {
                  byte thisUnit = this.activeUnitIds[iB];
                  // Tiers, strongest first: 4 is morale under 200, 3 is attack points under 200, 2
                  // is a total under 1000, 1 is a total under 4000. minDeltaFull keeps the value
                  // of the cell picked so far. A later cell must be lower in its own tier's
                  // measure, and a lower tier never replaces a higher one.
                  if(this.unitMorale[thisUnit] < 200 && this.unitMorale[thisUnit] < minDeltaFull)
                  {
                    byte mostD2Alys = (byte)0;
                    byte fillStack = (byte)0;
                    short distMost = (short)-1;
                    short distStack = (short)-1;
                    for(byte bN = (byte)0; bN < this.adjacencyCounts[thisUnit]; bN += (byte)1)
                    {
                      byte thisEdge = this.adjacency[thisUnit][bN];
                      if(this.unitGroup[thisEdge] == this.unitGroup[thisUnit])
                      {
                        if(!isFrontier(thisEdge))
                        {
                          if(this.unitMorale[thisEdge] > distMost)
                          {
                            distMost = this.unitMorale[thisEdge];
                            mostD2Alys = thisEdge;
                          }
                        }
                        else if((distMost < 1000) && (this.unitMorale[thisEdge] > distStack))
                        {
                          distStack = this.unitMorale[thisEdge];
                          fillStack = thisEdge;
                        }
                      }
                    }
                    int temp543B;
                    // Source order: an interior neighbour at 1000 or more (flag 0), then a
                    // frontier neighbour at 600 or more that leads the best interior one by 500
                    // (flag 1), then an interior one at 400 or more; otherwise the cell is
                    // skipped. A frontier neighbour is only recorded while the best interior value
                    // seen so far is under 1000, so scan order matters.
                    if(distMost >= 1000)
                    {
                      this.targetUnit = mostD2Alys;
                      temp543B = 0;
                    }
                    else if((distStack - distMost) >= 500 && distStack >= 600)
                    {
                      this.targetUnit = fillStack;
                      temp543B = 1;
                    }
                    else if(distMost >= 400)
                    {
                      this.targetUnit = mostD2Alys;
                      temp543B = 0;
                    }
                    else
                      temp543B = -1;
                    if(temp543B >= 0)
                    {
                      this.activeUnit = thisUnit;
                      minDeltaFull = this.unitMorale[thisUnit];
                      bestDelta = 4;
                      chosenSource = temp543B;
                      continue;
                    }
                  }
                  if(bestDelta < 4 && this.attackPoints[thisUnit] < 200 && this.attackPoints[thisUnit] < minDeltaFull)
                  {
                    byte mostD2Alys = (byte)0;
                    byte fillStack = (byte)0;
                    short distMost = (short)-1;
                    short distStack = (short)-1;
                    for(byte bN = (byte)0; bN < this.adjacencyCounts[thisUnit]; bN += (byte)1)
                    {
                      byte thisEdge = this.adjacency[thisUnit][bN];
                      if(this.unitGroup[thisEdge] == this.unitGroup[thisUnit])
                      {
                        if(!isFrontier(thisEdge))
                        {
                          if(this.attackPoints[thisEdge] > distMost)
                          {
                            distMost = this.attackPoints[thisEdge];
                            mostD2Alys = thisEdge;
                          }
                        }
                        else if((distMost < 1000) && (this.attackPoints[thisEdge] > distStack))
                        {
                          distStack = this.attackPoints[thisEdge];
                          fillStack = thisEdge;
                        }
                      }
                    }
                    int temp543B;
                    if(distMost >= 1000)
                    {
                      this.targetUnit = mostD2Alys;
                      temp543B = 0;
                    }
                    else if((distStack - distMost) >= 500 && distStack >= 600)
                    {
                      this.targetUnit = fillStack;
                      temp543B = 1;
                    }
                    else if(distMost >= 400)
                    {
                      this.targetUnit = mostD2Alys;
                      temp543B = 0;
                    }
                    else
                      temp543B = -1;
                    if(temp543B >= 0)
                    {
                      this.activeUnit = thisUnit;
                      minDeltaFull = this.attackPoints[thisUnit];
                      bestDelta = 3;
                      chosenSource = temp543B;
                      continue;
                    }
                  }
                  int nearAlyLand = this.attackPoints[thisUnit] + this.unitMorale[thisUnit];
                  if(nearAlyLand < minDeltaFull)
                  {
                    if(bestDelta < 3 && nearAlyLand < 1000)
                    {
                      byte mostD2Alys = (byte)0;
                      byte fillStack = (byte)0;
                      int distMost = -1;
                      int distStack = -1;
                      for(byte bN = (byte)0; bN < this.adjacencyCounts[thisUnit]; bN += (byte)1)
                      {
                        byte thisEdge = this.adjacency[thisUnit][bN];
                        if(this.unitGroup[thisEdge] == this.unitGroup[thisUnit])
                        {
                          if(!isFrontier(thisEdge))
                          {
                            if((this.attackPoints[thisEdge] + this.unitMorale[thisEdge]) > distMost)
                            {
                              distMost = this.attackPoints[thisEdge] + this.unitMorale[thisEdge];
                              mostD2Alys = thisEdge;
                            }
                          }
                          else if((distMost < 1500) && ((this.attackPoints[thisEdge] + this.unitMorale[thisEdge]) > distStack))
                          {
                            distStack = this.attackPoints[thisEdge] + this.unitMorale[thisEdge];
                            fillStack = thisEdge;
                          }
                        }
                      }
                      int temp543B;
                      // Tier 2 uses totals with thresholds of 1500 and 800.
                      if(distMost >= 1500)
                      {
                        this.targetUnit = mostD2Alys;
                        temp543B = 0;
                      }
                      else if((distStack - distMost) >= 800 && distStack >= 1500)
                      {
                        this.targetUnit = fillStack;
                        temp543B = 1;
                      }
                      else if(distMost >= 800)
                      {
                        this.targetUnit = mostD2Alys;
                        temp543B = 0;
                      }
                      else
                        temp543B = -1;
                      if(temp543B >= 0)
                      {
                        this.activeUnit = thisUnit;
                        minDeltaFull = (short)(this.attackPoints[thisUnit] + this.unitMorale[thisUnit]);
                        bestDelta = 2;
                        chosenSource = temp543B;
                        continue;
                      }
                    }
                    int totalStrength = this.attackPoints[thisUnit] + this.unitMorale[thisUnit];
                    if(bestDelta < 2 && totalStrength < 4000)
                    {
                      byte mostD2Alys = (byte)0;
                      byte fillStack = (byte)0;
                      int distMost = -1;
                      int distStack = -1;
                      for(byte bN = (byte)0; bN < this.adjacencyCounts[thisUnit]; bN += (byte)1)
                      {
                        byte thisEdge = this.adjacency[thisUnit][bN];
                        if(this.unitGroup[thisEdge] == this.unitGroup[thisUnit])
                        {
                          if(!isFrontier(thisEdge))
                          {
                            if((this.attackPoints[thisEdge] + this.unitMorale[thisEdge]) > distMost)
                            {
                              distMost = this.attackPoints[thisEdge] + this.unitMorale[thisEdge];
                              mostD2Alys = thisEdge;
                            }
                          }
                          else if((distMost < 2000) && ((this.attackPoints[thisEdge] + this.unitMorale[thisEdge]) > distStack))
                          {
                            distStack = this.attackPoints[thisEdge] + this.unitMorale[thisEdge];
                            fillStack = thisEdge;
                          }
                        }
                      }
                      int temp543B;
                      // Tier 1 needs an interior neighbour at 2000, or a frontier neighbour at
                      // 3000 or more that exceeds this cell's own total by 1000, or an interior
                      // neighbour at 1000.
                      if(distMost >= 2000)
                      {
                        this.targetUnit = mostD2Alys;
                        temp543B = 0;
                      }
                      else if((distStack - this.attackPoints[thisUnit] - this.unitMorale[thisUnit]) >= 1000 && distStack >= 3000)
                      {
                        this.targetUnit = fillStack;
                        temp543B = 1;
                      }
                      else if(distMost >= 1000)
                      {
                        this.targetUnit = mostD2Alys;
                        temp543B = 0;
                      }
                      else
                        temp543B = -1;
                      if(temp543B >= 0)
                      {
                        this.activeUnit = thisUnit;
                        minDeltaFull = (short)(this.attackPoints[thisUnit] + this.unitMorale[thisUnit]);
                        bestDelta = 1;
                        chosenSource = temp543B;
                      }
                    }
                  }
                }
                // Tiers 3 and 4 always act, tier 2 on half the rolls, tier 1 on 1 roll in 5.
                if((bestDelta > 2) || ((bestDelta == 2) && ((requestRedraw() % 2) > 0)) || ((bestDelta == 1) && ((requestRedraw() % 5) > 3)))
                  this.delay = (byte)12;
                boolIdx2 = chosenSource;
              }
            }
            else
            {
              int chosenSource = 0;
              short minDeltaFull = (short)10000;
              int bestDelta = 0;
              this.activeUnit = (byte)0;
              this.targetUnit = (byte)0;
              for(byte iB = (byte)0; iB < this.activeCount; iB += (byte)1)
              {
                byte thisUnit = this.activeUnitIds[iB];
                if(this.unitMorale[thisUnit] < 200 && this.unitMorale[thisUnit] < minDeltaFull)
                {
                  byte mostD2Alys = (byte)0;
                  byte fillStack = (byte)0;
                  short distMost = (short)-1;
                  short distStack = (short)-1;
                  for(byte bN = (byte)0; bN < this.adjacencyCounts[thisUnit]; bN += (byte)1)
                  {
                    byte thisEdge = this.adjacency[thisUnit][bN];
                    if(this.unitIds[thisEdge] == this.unitIds[thisUnit])
                    {
                      if(!isFrontier(thisEdge))
                      {
                        if(this.unitMorale[thisEdge] > distMost)
                        {
                          distMost = this.unitMorale[thisEdge];
                          mostD2Alys = thisEdge;
                        }
                      }
                      else if((distMost < 1000) && (this.unitMorale[thisEdge] > distStack))
                      {
                        distStack = this.unitMorale[thisEdge];
                        fillStack = thisEdge;
                      }
                    }
                  }
                  int temp543B;
                  if(distMost >= 1000)
                  {
                    this.targetUnit = mostD2Alys;
                    temp543B = 0;
                  }
                  else if((distStack - distMost) >= 500 && distStack >= 600)
                  {
                    this.targetUnit = fillStack;
                    temp543B = 1;
                  }
                  else if(distMost >= 400)
                  {
                    this.targetUnit = mostD2Alys;
                    temp543B = 0;
                  }
                  else
                    temp543B = -1;
                  if(temp543B >= 0)
                  {
                    this.activeUnit = thisUnit;
                    minDeltaFull = this.unitMorale[thisUnit];
                    bestDelta = 4;
                    chosenSource = temp543B;
                    continue;
                  }
                }
                if(bestDelta < 4 && this.attackPoints[thisUnit] < 200 && this.attackPoints[thisUnit] < minDeltaFull)
                {
                  byte mostD2Alys = (byte)0;
                  byte fillStack = (byte)0;
                  short distMost = (short)-1;
                  short distStack = (short)-1;
                  for(byte bN = (byte)0; bN < this.adjacencyCounts[thisUnit]; bN += (byte)1)
                  {
                    byte thisEdge = this.adjacency[thisUnit][bN];
                    if(this.unitIds[thisEdge] == this.unitIds[thisUnit])
                    {
                      if(!isFrontier(thisEdge))
                      {
                        if(this.attackPoints[thisEdge] > distMost)
                        {
                          distMost = this.attackPoints[thisEdge];
                          mostD2Alys = thisEdge;
                        }
                      }
                      else if((distMost < 1000) && (this.attackPoints[thisEdge] > distStack))
                      {
                        distStack = this.attackPoints[thisEdge];
                        fillStack = thisEdge;
                      }
                    }
                  }
                  int temp543B;
                  if(distMost >= 1000)
                  {
                    this.targetUnit = mostD2Alys;
                    temp543B = 0;
                  }
                  else if((distStack - distMost) >= 500 && distStack >= 600)
                  {
                    this.targetUnit = fillStack;
                    temp543B = 1;
                  }
                  else if(distMost >= 400)
                  {
                    this.targetUnit = mostD2Alys;
                    temp543B = 0;
                  }
                  else
                    temp543B = -1;
                  if(temp543B >= 0)
                  {
                    this.activeUnit = thisUnit;
                    minDeltaFull = this.attackPoints[thisUnit];
                    bestDelta = 3;
                    chosenSource = temp543B;
                    continue;
                  }
                }
                int nearAlyLand = this.attackPoints[thisUnit] + this.unitMorale[thisUnit];
                if(nearAlyLand < minDeltaFull)
                {
                  int combinedSource;
                  // pickSupportNeighbor and pickStrongNeighbor return a negative value when no
                  // source qualifies.
                  if(bestDelta < 3 && nearAlyLand < 1000 && (combinedSource = pickSupportNeighbor(thisUnit)) >= 0)
                  {
                    this.activeUnit = thisUnit;
                    minDeltaFull = (short)(this.attackPoints[thisUnit] + this.unitMorale[thisUnit]);
                    bestDelta = 2;
                    chosenSource = combinedSource;
                  }
                  else
                  {
                    int totalStrength = this.attackPoints[thisUnit] + this.unitMorale[thisUnit];
                    int reserveSource;
                    if(bestDelta < 2 && totalStrength < 4000 && (reserveSource = pickStrongNeighbor(thisUnit)) >= 0)
                    {
                      this.activeUnit = thisUnit;
                      minDeltaFull = (short)(this.attackPoints[thisUnit] + this.unitMorale[thisUnit]);
                      bestDelta = 1;
                      chosenSource = reserveSource;
                    }
                  }
                }
              }
              if((bestDelta > 2) || ((bestDelta == 2) && ((requestRedraw() % 2) > 0)) || ((bestDelta == 1) && ((requestRedraw() % 5) > 3)))
                this.delay = (byte)12;
              boolIdx2 = chosenSource;
            }
          }

          if(this.delay == (byte)12)
          {
            balanceStats(boolIdx2);
            continue;
          }
          // When no stage acted, the mode's default action runs.
          if(this.mode == 1)
          {
            takeTurn();
            continue;
          }
          if(this.mode == 2)
          {
            chooseAction();
            continue;
          }
          chooseAction2();
        }
        // battlePhase is cleared so the next faction starts with no actions taken.
        this.battlePhase = 0;
        // phase2 3, left by planTurn, is handled as on the player side: initBattle, repeat the
        // round index, then executePending.
        if(this.phase2 == 3)
        {
          initBattle();
          round--;
          executePending();
          if(this.phase2 == 99)
          {
            this.phase2 = 0;
            return;
          }
        }
        // Stretches each computer turn to at least 2 seconds.
        long jTimeMillis = System.currentTimeMillis() - startTime;
        if(jTimeMillis < 2000L)
          try
          {
            synchronized(this)
            {
              Thread.sleep(2000L - jTimeMillis);
            }
          }
          catch(Exception exception)
          {
          }
      }
    }
  }
}
