package game;

public final class BattleThread extends Thread {
   public byte[] levels;
   public short[] unitMorale;
   public byte[][] groupMembers;
   public String[] labels2;
   public short[] unitScores;
   public short[] bonuses2;
   public byte[] cellWeight;
   public short[] cellRange;
   public short[] unitGroup;
   public short[] leaders;
   public short[] unitIds;
   public short[] attackPoints;
   public byte[] guards;
   public short[] attacks;
   public short[] bonuses;
   public byte mode;
   public BattleCanvas view;
   public byte phase2;
   public short currentTarget;
   public short enemyIndex;
   public short attackLimit;
   public short[] enemyIds;
   public short[] attackIds;
   public byte aliveCount;
   public byte actionPoints2;
   public byte[][] occupancy;
   public byte lootTier;
   public byte enemyCount;
   public byte[] targetX;
   public byte[] targetY;
   public byte[] attackCols;
   public byte[] attackRows;
   public byte[] enemyDef;
   public byte[] attackStates;
   public String message;
   public byte mode2;
   public byte[][] adjacency2;
   private byte[] lastDir;

   // Direction codes in a path: 1 up, 2 down, 3 left, 4 right.
   private void computePath(byte unitSlot, byte cityIdx, byte[] pos, byte[][] path, byte[] pathLen) {
      // Both branches leave path[unitSlot] and pathLen[unitSlot] describing a route from the unit
      // toward targetX/targetY[cityIdx]; pos is not touched.
      if (mode == 1) {
         // Greedy walk toward a free cell next to the target
         byte sx = attackCols[unitSlot];
         byte sy = attackRows[unitSlot];
         byte ex = targetX[cityIdx];
         byte ey = targetY[cityIdx];
         path[unitSlot] = new byte[16];
         pathLen[unitSlot] = 0;
         int dx = ex - sx;
         int dy = ey - sy;
         // The end point is moved onto a neighbouring cell where purchaseUnit returns 0, trying
         // first the side facing the unit; if none qualifies, the target cell itself is kept.
         if (dx >= 0 && dy >= 0) {
            if (dx - dy >= 0) {
               if (ex > 0 && purchaseUnit(occupancy[ey][ex - 1]) == 0) {
                  ex--;
               } else if (ey > 0 && purchaseUnit(occupancy[ey - 1][ex]) == 0) {
                  ey--;
               } else if (ey < enemyCount - 1 && purchaseUnit(occupancy[ey + 1][ex]) == 0) {
                  ey++;
               } else if (ex < lootTier - 1 && purchaseUnit(occupancy[ey][ex + 1]) == 0) {
                  ex++;
               }
            } else if (ey > 0 && purchaseUnit(occupancy[ey - 1][ex]) == 0) {
               ey--;
            } else if (ex > 0 && purchaseUnit(occupancy[ey][ex - 1]) == 0) {
               ex--;
            } else if (ex < lootTier - 1 && purchaseUnit(occupancy[ey][ex + 1]) == 0) {
               ex++;
            } else if (ey < enemyCount - 1 && purchaseUnit(occupancy[ey + 1][ex]) == 0) {
               ey++;
            }
         } else if (dx < 0 && dy >= 0) {
            if (dx + dy < 0) {
               if (ex < lootTier - 1 && purchaseUnit(occupancy[ey][ex + 1]) == 0) {
                  ex++;
               } else if (ey > 0 && purchaseUnit(occupancy[ey - 1][ex]) == 0) {
                  ey--;
               } else if (ey < enemyCount - 1 && purchaseUnit(occupancy[ey + 1][ex]) == 0) {
                  ey++;
               } else if (ex > 0 && purchaseUnit(occupancy[ey][ex - 1]) == 0) {
                  ex--;
               }
            } else if (ey > 0 && purchaseUnit(occupancy[ey - 1][ex]) == 0) {
               ey--;
            } else if (ex < lootTier - 1 && purchaseUnit(occupancy[ey][ex + 1]) == 0) {
               ex++;
            } else if (ex > 0 && purchaseUnit(occupancy[ey][ex - 1]) == 0) {
               ex--;
            } else if (ey < enemyCount - 1 && purchaseUnit(occupancy[ey + 1][ex]) == 0) {
               ey++;
            }
         } else if (dx >= 0 && dy < 0) {
            if (dx + dy >= 0) {
               if (ex > 0 && purchaseUnit(occupancy[ey][ex - 1]) == 0) {
                  ex--;
               } else if (ey < enemyCount - 1 && purchaseUnit(occupancy[ey + 1][ex]) == 0) {
                  ey++;
               } else if (ey > 0 && purchaseUnit(occupancy[ey - 1][ex]) == 0) {
                  ey--;
               } else if (ex < lootTier - 1 && purchaseUnit(occupancy[ey][ex + 1]) == 0) {
                  ex++;
               }
            } else if (ey < enemyCount - 1 && purchaseUnit(occupancy[ey + 1][ex]) == 0) {
               ey++;
            } else if (ex > 0 && purchaseUnit(occupancy[ey][ex - 1]) == 0) {
               ex--;
            } else if (ex < lootTier - 1 && purchaseUnit(occupancy[ey][ex + 1]) == 0) {
               ex++;
            } else if (ey > 0 && purchaseUnit(occupancy[ey - 1][ex]) == 0) {
               ey--;
            }
         } else if (dx < 0 && dy < 0) {
            if (dx - dy < 0) {
               if (ex < lootTier - 1 && purchaseUnit(occupancy[ey][ex + 1]) == 0) {
                  ex++;
               } else if (ey < enemyCount - 1 && purchaseUnit(occupancy[ey + 1][ex]) == 0) {
                  ey++;
               } else if (ey > 0 && purchaseUnit(occupancy[ey - 1][ex]) == 0) {
                  ey--;
               } else if (ex > 0 && purchaseUnit(occupancy[ey][ex - 1]) == 0) {
                  ex--;
               }
            } else if (ey < enemyCount - 1 && purchaseUnit(occupancy[ey + 1][ex]) == 0) {
               ey++;
            } else if (ex < lootTier - 1 && purchaseUnit(occupancy[ey][ex + 1]) == 0) {
               ex++;
            } else if (ex > 0 && purchaseUnit(occupancy[ey][ex - 1]) == 0) {
               ex--;
            } else if (ey > 0 && purchaseUnit(occupancy[ey - 1][ex]) == 0) {
               ey--;
            }
         }

         while (sx != ex || sy != ey) {
            int difx = ex - sx;
            int dify = ey - sy;
            // Steps along the axis with the larger remaining distance; if that cell has 0x40 or
            // 0x80 set, it steps on the other axis without checking it.
            if (Math.abs(difx) - Math.abs(dify) >= 0) {
               if (difx >= 0 && (occupancy[sy][sx + 1] & 192) == 0) {
                  path[unitSlot][pathLen[unitSlot]] = (byte) 4;
                  sx++;
               } else if (difx < 0 && (occupancy[sy][sx - 1] & 192) == 0) {
                  path[unitSlot][pathLen[unitSlot]] = (byte) 3;
                  sx--;
               } else if (dify >= 0) {
                  path[unitSlot][pathLen[unitSlot]] = (byte) 2;
                  sy++;
               } else {
                  path[unitSlot][pathLen[unitSlot]] = (byte) 1;
                  sy--;
               }
            } else if (dify >= 0 && (occupancy[sy + 1][sx] & 192) == 0) {
               path[unitSlot][pathLen[unitSlot]] = (byte) 2;
               sy++;
            } else if (dify < 0 && (occupancy[sy - 1][sx] & 192) == 0) {
               path[unitSlot][pathLen[unitSlot]] = (byte) 1;
               sy--;
            } else if (difx >= 0) {
               path[unitSlot][pathLen[unitSlot]] = (byte) 4;
               sx++;
            } else {
               path[unitSlot][pathLen[unitSlot]] = (byte) 3;
               sx--;
            }

            pathLen[unitSlot]++;
            // The path array holds 16 steps, so the walk stops there even if the end is not
            // reached.
            if (pathLen[unitSlot] == 16) {
               break;
            }
         }

         // Reversed so the first step sits at the end of the array; executeAction always takes
         // path[pathLen - 1] and then decrements pathLen, which matches the order the Dijkstra
         // branch writes.
         for (int i = 0; i < pathLen[unitSlot] / 2; i++) {
            byte buf = path[unitSlot][i];
            path[unitSlot][i] = path[unitSlot][pathLen[unitSlot] - i - 1];
            path[unitSlot][pathLen[unitSlot] - i - 1] = buf;
         }
      } else {
         // Shortest path (Dijkstra) over an 8x8 window of the map around the unit
         lastDir[unitSlot] = cityIdx;
         byte[][] arc = new byte[64][];
         short[][] cost = new short[64][];

         for (int i = 0; i < 64; i++) {
            arc[i] = new byte[4];
            cost[i] = new short[4];
         }

         byte vx = clampWindow(attackCols[unitSlot], targetX[cityIdx], lootTier);
         byte vy = clampWindow(attackRows[unitSlot], targetY[cityIdx], enemyCount);
         byte guard = guards[attackIds[unitSlot]];
         int lenAuto = 0;
         int lenRoad = 0;
         int lenOrig = 0;
         // Terrain costs depend on the unit's guard value; any value other than 1, 2 or 3 leaves
         // these three costs at 0.
         switch (guard) {
            case 1 -> {
               lenAuto = 2;
               lenRoad = 5;
               lenOrig = 5;
            }
            case 2 -> {
               lenAuto = 3;
               lenRoad = 6;
               lenOrig = 3;
            }
            case 3 -> {
               lenAuto = 3;
               lenRoad = 3;
               lenOrig = 6;
            }
         }

         for (byte i = 0; i < 8; i++) {
            for (byte j = 0; j < 8; j++) {
               // Cells with 0x40 or 0x80 set, and unlisted terrain codes, get cost 100 so the
               // search goes around them when it can.
               if ((occupancy[i + vy][j + vx] & 192) != 0) {
                  linkNeighbors(i, j, 100, arc, cost);
               } else {
                  byte type = (byte)(occupancy[i + vy][j + vx] & 31);
                  switch (type) {
                     case 0 -> linkNeighbors(i, j, lenAuto, arc, cost);
                     case 1 -> linkNeighbors(i, j, lenAuto, arc, cost);
                     case 2 -> linkNeighbors(i, j, 6, arc, cost);
                     case 3 -> linkNeighbors(i, j, lenAuto, arc, cost);
                     case 4 -> linkNeighbors(i, j, lenAuto, arc, cost);
                     case 5 -> linkNeighbors(i, j, 5, arc, cost);
                     case 6 -> linkNeighbors(i, j, lenOrig, arc, cost);
                     case 7 -> linkNeighbors(i, j, lenRoad, arc, cost);
                     case 8 -> linkNeighbors(i, j, lenRoad, arc, cost);
                     case 9 -> linkNeighbors(i, j, lenRoad, arc, cost);
                     case 10 -> linkNeighbors(i, j, lenRoad, arc, cost);
                     case 11 -> linkNeighbors(i, j, lenRoad, arc, cost);
                     case 12 -> linkNeighbors(i, j, lenRoad, arc, cost);
                     default -> linkNeighbors(i, j, 100, arc, cost);
                  }
               }
            }
         }

         // Window cells are numbered col + row * 8; a unit at column 5, row 3 with vx = 2, vy = 1
         // gets s = 3 + 2 * 8 = 19.
         byte s = (byte)(attackCols[unitSlot] - vx + (attackRows[unitSlot] - vy << 3));
         byte e = 0;
         byte difx = (byte)(targetX[cityIdx] - attackCols[unitSlot]);
         byte dify = (byte)(targetY[cityIdx] - attackRows[unitSlot]);
         if (Math.abs(difx) <= 6 && Math.abs(dify) <= 6) {
            e = (byte)(targetX[cityIdx] - vx + (targetY[cityIdx] - vy << 3));
         } else if (Math.abs(difx) >= Math.abs(dify)) {
            if (difx > 0) {
               e = (byte)(attackCols[unitSlot] + 6 - vx + (attackRows[unitSlot] + (6 * dify / difx) - vy << 3));
            } else if (difx < 0) {
               e = (byte)(attackCols[unitSlot] - 6 - vx + (attackRows[unitSlot] - (6 * dify / difx) - vy << 3));
            }
         } else if (dify > 0) {
            e = (byte)(attackCols[unitSlot] + (6 * difx / dify) - vx + (attackRows[unitSlot] + 6 - vy << 3));
         } else {
            e = (byte)(attackCols[unitSlot] - (6 * difx / dify) - vx + (attackRows[unitSlot] - 6 - vy << 3));
         }

         // Bit 0x100 marks a settled cell; the low byte holds its distance
         short[] dist = new short[64];
         byte[] prev = new byte[64];

         for (int i = 0; i < 64; i++) {
            // 255 is the unreached distance and every prev starts at s, so walking back from a
            // cell that was never reached ends at s.
            dist[i] = 255;
            prev[i] = s;
         }

         for (int i = 0; i < 4; i++) {
            dist[arc[s][i]] = cost[s][i];
            prev[arc[s][i]] = s;
         }

         dist[s] |= 256;

         // Settles the 63 cells other than s, one per pass.
         for (int i = 0; i < 63; i++) {
            int min = 0;

            for (int j = 1; j < 64; j++) {
               // Starting min at 0 still works when cell 0 is settled: its 0x100 flag makes it
               // compare larger than any unsettled distance, which stays at or below 255.
               if ((dist[j] & 256) == 0 && dist[j] < dist[min]) {
                  min = j;
               }
            }

            dist[min] |= 256;

            for (int j = 0; j < 4; j++) {
               if ((dist[arc[min][j]] & 256) == 0 && dist[arc[min][j]] > (dist[min] & 255) + cost[min][j]) {
                  prev[arc[min][j]] = (byte) min;
                  dist[arc[min][j]] = (short)((dist[min] & 255) + cost[min][j]);
               }
            }
         }

         pathLen[unitSlot] = 0;
         byte walk = e;

         // Counts the steps from e back to s, capped at 63 because no path in the 64-cell window
         // is longer.
         for (int i = 0; i < 63; i++) {
            walk = prev[walk];
            pathLen[unitSlot]++;
            if (walk == s) {
               break;
            }
         }

         path[unitSlot] = new byte[pathLen[unitSlot]];
         walk = e;

         // Each entry is the move from prev[from] into from, so path[0] is the final step into e
         // and path[pathLen - 1] is the first step out of s.
         for (int i = 0; i < pathLen[unitSlot]; i++) {
            byte from = walk;
            walk = prev[walk];
            if (from == walk - 8) {
               path[unitSlot][i] = (byte) 1;
            } else if (from == walk + 8) {
               path[unitSlot][i] = (byte) 2;
            } else if (from == walk - 1) {
               path[unitSlot][i] = (byte) 3;
            } else if (from == walk + 1) {
               path[unitSlot][i] = (byte) 4;
            }
         }
      }
   }

   private void planMove(byte index, byte[] pos, byte[][] path, byte[] pathLen) {
      // A unit with any of the low 7 state bits set stays put (pos 0); otherwise it plans toward
      // target 0.
      if ((attackStates[index] & 127) != 0) {
         pos[index] = 0;
      } else {
         pos[index] = 1;
         computePath(index, (byte) 0, pos, path, pathLen);
      }
   }

   private void executeAction(byte index, byte type, byte[] path, byte[] pathLen) {
      int cost = 0;
      action:
      switch (type) {
         case 1:
            byte sx = 0;
            byte sy = 0;
            // Both attacking and moving need at least 2 action points; with fewer the unit does
            // nothing this action.
            if (actionPoints2 < 2) {
               break;
            }
            byte i = 0;

            while (i < aliveCount) {
               // Only enemies at Manhattan distance exactly 1 whose enemyDef is not 1, 2 or 3 are
               // attacked; the attack ends the action at once.
               if ((enemyDef[i] <= 0 || enemyDef[i] >= 4)
                  && (byte) Math.abs(targetX[i] - attackCols[index])
                        + (byte) Math.abs(targetY[i] - attackRows[index])
                     == 1) {
                  actionPoints2 -= 2;

                  // Any exception while starting the fight is swallowed, but the 2 points are
                  // already spent.
                  try {
                     currentTarget = enemyIds[i];
                     enemyIndex = attackIds[index];
                     view.actorIds = currentTarget;
                     view.defender = enemyIndex;
                     mode2 = (byte)(occupancy[targetY[i]][targetX[i]] & 15);
                     view.cityNames = 2;
                     uploadSaveData();
                     phase2 = 3;
                  } catch (Exception e) {
                  }

                  break action;
               }
               i++;
            }

            switch (path[pathLen[index] - 1]) {
               case 1:
                  sx = attackCols[index];
                  sy = (byte)(attackRows[index] - 1);
                  break;
               case 2:
                  sx = attackCols[index];
                  sy = (byte)(attackRows[index] + 1);
                  break;
               case 3:
                  sx = (byte)(attackCols[index] - 1);
                  sy = attackRows[index];
                  break;
               case 4:
                  sx = (byte)(attackCols[index] + 1);
                  sy = attackRows[index];
            }

            byte stepCost = (byte)moveCost(occupancy[sy][sx], guards[attackIds[index]]);
            // If the step costs more than the points left, the unit stays and the step remains on
            // the path.
            if (actionPoints2 >= stepCost) {
               actionPoints2 -= stepCost;
               // Masking with 63 clears both top bits on the old cell; only 0x80 is set on the new
               // one.
               occupancy[attackRows[index]][attackCols[index]] = (byte)(occupancy[attackRows[index]][attackCols[index]] & 63);
               occupancy[sy][sx] = (byte)(occupancy[sy][sx] | 128);
               attackCols[index] = sx;
               attackRows[index] = sy;
               pathLen[index]--;
               // Stepped onto an ambush cell
               if ((occupancy[sy][sx] & 32) != 0) {
                  message = "中计谋十面埋伏";
                  view.cityNames = 100;
                  uploadSaveData();
                  phase2 = 0;
                  // Loss is half the unit's attack value plus requestRedraw() % 100, raised to 200
                  // plus a fresh roll when below 200, and capped at the current value so it never
                  // goes negative; 600 gives 300 plus the roll, 150 loses all 150.
                  int shuai = attacks[attackIds[index]] / 2 + requestRedraw() % 100;
                  if (shuai < 200) {
                     shuai = 200 + requestRedraw() % 100;
                  }

                  if (shuai > attacks[attackIds[index]]) {
                     shuai = attacks[attackIds[index]];
                  }

                  attacks[attackIds[index]] -= (short)shuai;
               }
            }
            break;
         case 2:
            // Here path is a list of candidate enemy slots and pathLen[index] is its size; it must
            // be above 0 or the modulo fails.
            byte pick = path[requestRedraw() % pathLen[index]];
            byte tactic;
            // A negative result from pickMove means no tactic applies and no points are spent.
            if ((tactic = (byte)pickMove(index, pick)) >= 0) {
               actionPoints2 -= beginAction(tactic);
               if ((cost = computeStrike(attackIds[index], enemyIds[pick], tactic, attackLimit)) > 0) {
                  showEvent(cost, tactic);
                  int diff = attacks[enemyIds[pick]];
                  applyEffect(enemyIds[pick], enemyDef, pick, index, cost, false);
                  // The score grows by how much the target's attack value actually fell.
                  bonuses[attackIds[index]] = (short)(bonuses[attackIds[index]] + (diff - attacks[enemyIds[pick]]));
                  loadAvatar(attackIds[index]);
               } else {
                  message = "计策失败！";
               }

               view.cityNames = 100;
               uploadSaveData();
               phase2 = 0;
            }
            break;
         case 3:
            view.cityNames = 3;
            uploadSaveData();
            phase2 = 0;
            attackTarget(attackIds[index], releaseImages());
      }

      // Every action pauses 500 ms before the repaint so each step is visible.
      try {
         sleep(500L);
      } catch (Exception e) {
      }

      view.repaint();
   }

   private boolean tryAttack(byte unitSlot) {
      // A low-nibble value of 2 in the unit's own cell triggers view state 21.
      if ((occupancy[attackRows[unitSlot]][attackCols[unitSlot]] & 15) == 2) {
         view.cityNames = 21;
         uploadSaveData();
         return true;
      } else {
         return false;
      }
   }
}
