package game;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Game state kept as parallel arrays: the same index in different arrays describes one table row.
 * Ids 229 to 231 are the player slots that writeSlots and readSlots move to and from a byte
 * buffer.
 */
public final class BattleThread extends Thread {

    public byte[] flags;
    public short[] unitIds;
    public byte[] groupCount;
    /**
     * Per group, up to 37 table-1 row numbers. Only the first groupCount[group] entries are in
     * use.
     */
    public byte[][] groupMembers;
    public byte[] unitFlags;
    public String[] labels2;
    public short[] unitGroup, leaders;
    public byte[] levels;
    public short[] attackPoints, unitMorale, cellRange, bonuses2;
    public int[] experience;
    public byte[] cellRows, memberCount, overflowCounts, altCount;
    public short[] unitScores, attacks2;
    public byte[] cellTerrain, flags2, cellWeight, cellSlot;
    /**
     * groupUnits holds up to 10 member ids per table-1 row, with memberCount giving how many are
     * used. attackTargets grows one entry at a time through appendShort, with overflowCounts as its count.
     */
    public short[][] groupUnits, attackTargets;
    public short[] bonus2;
    public String[] names;
    public byte[] tileTerrain, guards;
    public short[] attacks;
    public byte[] maxEnergy, energy, actionPoints3, animFrames, healBonus, agilities, dexterity, eventIds;
    public short[] bonuses;
    public byte[] rewardLevels, colors;
    private short[] dueTurn;
    private byte[] linkedIndex;
    public boolean[] unitAvailable;
    public byte allyCount;
    /**
     * The first allyCount entries are group indexes into unitIds.
     */
    public byte[] allyGroups;
    public byte mode;
    private short[] hpCurves;
    private byte[] mpCurves;
    private short[] expTable;
    private String[] playerNames;
    public BattleCanvas view;
    public byte phase2, playerIndex, activeUnit, actorUnit, animStep2;
    public short gameSeed;
    public byte focusedCharacter;
    public boolean finished2, dirty;
    public short encounterRate;
    public String currentMap;
    public int actionCode;
    private boolean dirty2;
    public byte delay, planCounter;
    public byte[][] adjacency2;
    /**
     * Indexed by id - 229, so entry 0 belongs to id 229.
     */
    public short[] auxScores;

    /**
     * Parses one comma-separated table. n picks table 1, 2 or 3. Rows start at 1, so index 0 of
     * every array is never filled. Table 3 must come before table 1, which uses unitIds and the
     * groupMembers arrays it creates. Table 1 must come before table 2, which appends into
     * groupUnits and overflowCounts. The first exception ends parsing, and rows already read keep their
     * values.
     */
    private void parseData(String s, int n) {
        int i = 0;
        int start = 0;
        byte column = 0;
        short row = 1;

        try {
            for (; i < s.length(); i++) {

                // Any other character only extends the current token.
                if ((s.charAt(i) != ',') && (s.charAt(i) != '\n') && (s.charAt(i) != '\r')) {
                    continue;
                }

                String token;

                // An empty field, meaning two separators in a row, is read as "0". A CRLF line end
                // also gives one extra "0" token past the last field, because '\r' ends a token
                // without advancing the row. A final field with no line end after it is never
                // processed.
                if (i == start) {
                    token = "0";
                } else {
                    token = s.substring(start, i);
                }
                start = i + 1;

                if (n == 1) {

                    switch (column) {

                        case 0x00: {
                            // Column 0 resets the row's state and ignores the token's content.
                            labels2[row] = GameText.cityNames[row];
                            unitFlags[row] = (byte) row;
                            overflowCounts[row] = 0;
                            altCount[row] = 0;
                            memberCount[row] = 0;
                            groupUnits[row] = new short[10];
                            flags2[row] = 0;
                            break;
                        }

                        case 0x01: {
                            unitGroup[row] = Short.parseShort(token);
                            if (unitGroup[row] > 0) {
                                // Only groups 1 to 7 are matched. A row whose group id matches
                                // none of them joins no member list.
                                for (byte group = 1; group < 8; group++) {
                                    if (unitGroup[row] == unitIds[group]) {
                                        // unitFlags[row] was set to the row number in column 0, so
                                        // this stores the row number.
                                        groupMembers[group][groupCount[group]++] = unitFlags[row];
                                    }
                                }

                            }
                            break;
                        }

                        case 0x03: {
                            leaders[row] = Short.parseShort(token);
                            break;
                        }

                        case 0x05: {
                            levels[row] = Byte.parseByte(token);
                            break;
                        }

                        case 0x06: {
                            attackPoints[row] = Short.parseShort(token);
                            break;
                        }

                        case 0x07: {
                            unitMorale[row] = Short.parseShort(token);
                            break;
                        }

                        case 0x08: {
                            cellRange[row] = Short.parseShort(token);
                            break;
                        }

                        case 0x09: {
                            bonuses2[row] = Short.parseShort(token);
                            break;
                        }

                        case 0x0a: {
                            experience[row] = Integer.parseInt(token);
                            break;
                        }

                        case 0x0b: {
                            cellRows[row] = Byte.parseByte(token);
                            break;
                        }

                        case 0x0c: {
                            memberCount[row] = 0;
                            break;
                        }

                        case 0x0d: {
                            unitScores[row] = Short.parseShort(token);
                            break;
                        }

                        case 0x0e: {
                            attacks2[row] = Short.parseShort(token);
                            break;
                        }

                        case 0x0f: {
                            cellTerrain[row] = Byte.parseByte(token);
                            break;
                        }

                        case 0x10: {
                            if (Byte.parseByte(token) == 1) {
                                flags2[row] |= 1;
                            }
                            break;
                        }

                        case 0x11: {
                            if (Byte.parseByte(token) == 1) {
                                flags2[row] |= 2;
                            }
                            break;
                        }

                        case 0x12: {
                            if (Byte.parseByte(token) == 1) {
                                flags2[row] |= 4;
                            }
                            break;
                        }

                        case 0x13: {
                            if (Byte.parseByte(token) == 1) {
                                flags2[row] |= 8;
                            }
                            break;
                        }

                        case 0x14: {
                            cellWeight[row] = Byte.parseByte(token);
                            break;
                        }

                        case 0x15: {
                            cellSlot[row] = Byte.parseByte(token);
                            break;
                        }

                        default:
                            break;
                    }

                } else if (n == 2) {

                    switch (column) {

                        case 0x00: {
                            // Each row's id is its own row number. It is the value linked in
                            // column 0x11, and writeSlots treats a value above zero as "slot
                            // present".
                            bonus2[row] = row;
                            break;
                        }

                        case 0x01: {
                            names[row] = token;
                            break;
                        }

                        case 0x02: {
                            tileTerrain[row] = (byte) Integer.parseInt(token);
                            break;
                        }

                        case 0x03: {
                            guards[row] = (byte) Integer.parseInt(token);
                            break;
                        }

                        case 0x04: {
                            attacks[row] = (short) Integer.parseInt(token);
                            break;
                        }

                        case 0x05: {
                            energy[row] = (byte) Integer.parseInt(token);
                            maxEnergy[row] = energy[row];
                            break;
                        }

                        case 0x06: {
                            animFrames[row] = (byte) Integer.parseInt(token);
                            break;
                        }

                        case 0x07: {
                            actionPoints3[row] = (byte) Integer.parseInt(token);
                            break;
                        }

                        case 0x08: {
                            healBonus[row] = (byte) Integer.parseInt(token);
                            break;
                        }

                        case 0x09: {
                            agilities[row] = (byte) Integer.parseInt(token);
                            break;
                        }

                        case 0x0a: {
                            dexterity[row] = (byte) Integer.parseInt(token);
                            break;
                        }

                        case 0x0b: {
                            eventIds[row] = (byte) Integer.parseInt(token);
                            break;
                        }

                        case 0x0c: {
                            // Stored in hundreds: a field of 5 becomes 500. Fields above 327 wrap
                            // in the short cast.
                            bonuses[row] = (short) (Integer.parseInt(token) * 100);
                            break;
                        }

                        case 0x0d: {
                            rewardLevels[row] = (byte) Integer.parseInt(token);
                            break;
                        }

                        case 0x0e: {
                            colors[row] = (byte) Integer.parseInt(token);
                            break;
                        }

                        case 0x0f: {
                            dueTurn[row] = (short) Integer.parseInt(token);
                            break;
                        }

                        case 0x10: {
                            linkedIndex[row] = (byte) Integer.parseInt(token);
                            break;
                        }

                        case 0x11: {
                            // Only rows with 189 in column 0x0f are linked into the table-1 row
                            // named in column 0x10, so those columns must precede this one. "0"
                            // appends the id to attackTargets and counts it in overflowCounts. "1" adds it
                            // to groupUnits, which has 10 slots.
                            if (dueTurn[row] == 189) {
                                byte skipCounter = linkedIndex[row];
                                if (token.trim().compareTo("0") == 0) {
                                    attackTargets[skipCounter] = appendShort(attackTargets[skipCounter], overflowCounts[skipCounter], bonus2[row]);
                                    overflowCounts[skipCounter]++;
                                } else if (token.trim().compareTo("1") == 0) {
                                    groupUnits[skipCounter][memberCount[skipCounter]++] = bonus2[row];
                                }
                            }
                            break;
                        }

                        default:
                            break;
                    }

                } else if (n == 3) {

                    switch (column) {

                        case 0x00: {
                            flags[row] = Byte.parseByte(token);
                            // Each group gets room for 37 member rows.
                            groupMembers[row] = new byte[37];
                            break;
                        }

                        case 0x01: {
                            unitIds[row] = Short.parseShort(token);
                            break;
                        }

                        case 0x03: {
                            groupCount[row] = 0;
                            break;
                        }

                        default:
                            break;
                    }

                }

                // Only '\n' advances the row.
                if (s.charAt(i) == '\n') {
                    row++;
                    column = 0;
                    continue;
                }
                column++;
            }

        } catch (Exception exception) {
        }
    }

    /**
     * Loads slots 0 and 1 from "record0" and "record1", then the player slots from "newPs". Shorts
     * are little-endian with the low byte first. For example, bytes 0x2C, 0x01 give 300, and the &
     * 255 keeps the low byte from sign-extending. An empty store leaves that slot's arrays as they
     * were.
     */
    private void loadRecords() {
        RecordStore store = null;

        try {
            for (byte slot = 0; slot < 2; ++slot) {

                String name = "record" + slot;
                store = null;
                store = RecordStore.openRecordStore(name, true, 1, false);

                if (store.getNumRecords() <= 0) {
                    try {
                        for (int i = 0; i < 100; ++i) {
                            // In MIDP a record store closes only after as many closes as opens, so
                            // closing until RecordStoreNotOpenException releases it fully.
                            store.closeRecordStore();
                        }
                    } catch (RecordStoreNotOpenException e) {
                        continue;
                    }
                    continue;
                }

                byte[] record = store.getRecord(1);
                hpCurves[slot] = (short) ((record[1] << 8) | (record[0] & 255));
                mpCurves[slot] = record[2];
                expTable[slot] = (short) ((record[4] << 8) | (record[3] & 255));
                // hpCurves[slot] must be a valid index into names.
                playerNames[slot] = names[hpCurves[slot]];

                // Ids of 229 and above take their display name from the record instead of the
                // names table.
                if (hpCurves[slot] >= 229) {

                    byte length = record[7];
                    byte[] nameBytes = new byte[length - 1];

                    for (byte j = 0; j < length - 1; ++j) {
                        nameBytes[j] = record[j + 4];
                    }

                    playerNames[slot] = new String(nameBytes, "UTF-8");
                }

                try {
                    for (int i = 0; i < 100; ++i) {
                        store.closeRecordStore();
                    }
                } catch (RecordStoreNotOpenException e) {
                }
                store = null;
            }

            store = RecordStore.openRecordStore("newPs", true, 1, false);
            if (store.getNumRecords() > 0) {
                readSlots(store.getRecord(1), 0);
            }

            try {
                for (int i = 0; i < 100; ++i) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException e) {
            }

        } catch (Exception e) {
            // Any failure stops loading the remaining slots. The store in use is still closed
            // fully.
            if (store != null) {

                try {
                    for (int i = 0; i < 100; ++i) {
                        store.closeRecordStore();
                    }
                } catch (RecordStoreNotOpenException e1) {
                } catch (Exception e1) {
                }

            }
        }
    }

    /**
     * Returns a new array of count + 1 entries: the first count values followed by value. For
     * example, {4, 7} with count 2 and value 9 gives {4, 7, 9}. values may be null only when count
     * is 0.
     */
    public static short[] appendShort(short[] values, byte count, short value) {
        short[] result = new short[count + 1];
        byte i = 0;
        for (; i < count; i++) {
            result[i] = values[i];
        }

        result[i] = value;
        return result;
    }

    public final void setVolume(byte playerIndex) {
        this.playerIndex = playerIndex;
        phase2 = 1;
        view.setScreen((byte) 4);
    }

    /**
     * A unit is on the team when its group id equals unitIds of one of the first allyCount groups
     * in allyGroups.
     */
    public final boolean inTeam(byte unit) {
        for (byte idx = 0; idx < allyCount; idx++) {
            if (unitGroup[unit] == unitIds[allyGroups[idx]]) {
                return true;
            }
        }

        return false;
    }

    /**
     * The total is a short and wraps above 32767.
     */
    public final short sumCosts(short[] ids, byte count) {
        short total = 0;
        for (byte idx = 0; idx < count; idx++) {
            total = (short) (total + attacks[ids[idx]]);
        }
        return total;
    }

    private void refresh(byte screen) {
        view.setScreen(screen);
        view.repaint();
        dirty2 = true;
    }

    private void resetState() {
        planCounter = 0;
        delay = 0;
        finished2 = true;
        dirty = true;
        actorUnit = activeUnit;
        System.gc();
    }

    private void resetView() {
        resetState();
        refresh((byte) 6);
    }

    /**
     * The turn count drops after the reset. At zero or below the phase becomes 3 and screen 4 is
     * shown instead of screen 6.
     */
    private void advance() {
        resetState();
        focusedCharacter--;
        if (focusedCharacter <= 0) {
            delay = 0;
            phase2 = 3;
            refresh((byte) 4);
            return;
        }
        // Only units outside the player's group run handleMapKey before the redraw.
        if (unitGroup[activeUnit] != unitIds[playerIndex]) {
            handleMapKey();
        }
        refresh((byte) 6);
    }

    public final void setMessage(short encounterRate, String currentMap) {
        this.encounterRate = encounterRate;
        this.currentMap = currentMap;
        refresh((byte) 10);
    }

    private void clampCount() {
        if (actionCode > attackPoints[activeUnit]) {
            actionCode = attackPoints[activeUnit];
        }
        refresh((byte) 13);
    }

    /**
     * The cost is deducted with no check against the points left. The stat is capped at 999 and
     * the level at 99.
     */
    private void feed(byte unit, short item, int cost) {
        int gain = rollCost(item, cost);
        attackPoints[unit] -= cost;
        cellRange[unit] += gain;
        if (cellRange[unit] > 999) {
            cellRange[unit] = 999;
        }
        if (levels[unit] < 99) {
            levels[unit]++;
        }
    }

    private void hydrate(byte unit, short item, int cost) {
        int gain = rollCost(item, cost);
        attackPoints[unit] -= cost;
        bonuses2[unit] += gain;
        if (bonuses2[unit] > 999) {
            bonuses2[unit] = 999;
        }
        if (levels[unit] < 99) {
            levels[unit]++;
        }
    }

    /**
     * Gain is 1 unless animFrames is at least 12. For example, animFrames 40 and cost 50 give 2000
     * / 100 = 20 and half = 10, so gain = 10 + r % 11.
     */
    private void train(byte unit, short item, int cost) {
        int gain = 1;
        if (animFrames[item] >= 12) {
            gain = animFrames[item] * cost / 100;
            int half = gain / 2;
            gain = half + requestRedraw() % ((gain - half) + 1);
        }
        attackPoints[unit] -= cost;
        cellRows[unit] += gain;
        if (cellRows[unit] > 99) {
            cellRows[unit] = 99;
        }
    }

    /**
     * With animFrames 20 and cost 500, gain is 100 and half is 50, so gain = 50 + r % 50 and is
     * then scaled by 100. The result is capped at 990000.
     */
    private void earnMoney(byte unit, short item, int cost) {
        int gain = 1000;

        if (animFrames[item] >= 17) {
            gain = animFrames[item] * cost / 100;
            int half = gain / 2;
            gain = half + requestRedraw() % ((gain - 1) - half + 1);
            gain *= 100;
        }

        attackPoints[unit] -= cost;
        experience[unit] += gain;
        if (experience[unit] > 990000) {
            experience[unit] = 990000;
        }
        if (levels[unit] < 99) {
            levels[unit]++;
        }
    }

    /**
     * Mood above 99 makes defense 10000, so no hit can land. For example, attacker 80 against
     * defense 20 gives 60. The hit lands only when 60 > r % 30, and then r % 60 = 45 becomes 4 * 9
     * = 36, then 7, then 8. Mood is lowered by that amount, not below 0.
     */
    private boolean rollHit2(short attacker, short target) {
        byte attackerLevel = animFrames[attacker];
        int defense = animFrames[target];
        byte mood = eventIds[target];

        if (mood > 99) {
            defense = 10000;
        } else if (mood > 96) {
            defense += 50;
        } else if (mood > 89) {
            defense += 20;
        }
        int damage = attackerLevel - defense;

        // With a non-negative requestRedraw(), a difference of zero or less always takes this
        // branch, so the modulus below stays positive.
        if (damage <= requestRedraw() % 30) {
            damage = 0;
        } else {
            damage = requestRedraw() % damage;
            damage = (damage / 10) * 9;
            damage = damage / 5;
            damage++;
        }

        if (damage > 0) {
            eventIds[target] -= damage;

            if (eventIds[target] < 0) {
                eventIds[target] = 0;
            }
            return true;
        }

        return false;
    }

    /**
     * base = 100 - mood and offset = (base + 50) / 2. For example, mood 40 gives base 60, offset
     * 55, and a new mood of 55 to 59. Mood 80 gives base 20, offset 35, and a new mood of 20 to
     * 34. Mood 50 or 51 makes base equal offset, which moves the mood by -1 to +1.
     */
    public final void randomizeMood(short unit) {
        int base = 100 - eventIds[unit];
        int offset = (base + 50) / 2;

        if (base == offset) {
            offset = requestRedraw() % 3 - 1;
        } else if (eventIds[unit] > 50) {
            offset = requestRedraw() % (offset - base);
        } else {
            base = requestRedraw() % (base - offset);
        }

        eventIds[unit] = (byte) (base + offset);
    }

    /**
     * Mood above 35 never recruits. With mood 20 and levels 30 against 25, chance is 15 + 5 = 20.
     * A successful recruit re-rolls the target's mood.
     */
    private boolean canRecruit(short recruiter, short target) {
        byte recruiterLevel = animFrames[recruiter];
        byte targetLevel = animFrames[target];
        byte mood = eventIds[target];

        if (mood > 35) {
            return false;
        }
        int chance = (35 - mood) + (recruiterLevel - targetLevel);

        if (chance >= requestRedraw() % 20) {
            randomizeMood(target);
            return true;
        }

        return false;
    }

    /**
     * member is expected in fromGroup's list. The list is closed up by shifting left, and member
     * is added to toGroup, which has 10 slots. Both scores move by the member's attacks value. An
     * emptied group leaves its side's member list, and its group id and leader are zeroed.
     * Otherwise the first remaining member becomes leader.
     */
    private boolean moveMember(byte toGroup, byte fromGroup, short recruiter, short member) {
        if (canRecruit(recruiter, member)) {
            int index;

            for (index = 0; (index < memberCount[fromGroup]) && (groupUnits[fromGroup][index] != member); index++);
            memberCount[fromGroup]--;

            for (int j = index; j < memberCount[fromGroup]; j++) {
                groupUnits[fromGroup][j] = groupUnits[fromGroup][j + 1];
            }
            groupUnits[toGroup][memberCount[toGroup]] = member;
            memberCount[toGroup]++;
            unitScores[fromGroup] = (short) (unitScores[fromGroup] - attacks[member]);
            unitScores[toGroup] = (short) (unitScores[toGroup] + attacks[member]);
            if (memberCount[fromGroup] == 0) {
                byte side = findGroupIndex(unitGroup[fromGroup]);
                for (index = 0; (index < groupCount[side]) && (groupMembers[side][index] != fromGroup); index++);
                groupCount[side]--;
                for (int j = index; j < groupCount[side]; j++) {
                    groupMembers[side][j] = groupMembers[side][j + 1];
                }
                unitGroup[fromGroup] = 0;
                leaders[fromGroup] = 0;
            } else {
                leaders[fromGroup] = groupUnits[fromGroup][0];
            }
            return true;
        }
        return false;
    }

    /**
     * Lasts 6 to 12 for animFrames from 30 to 70, and 6 to 10 otherwise.
     */
    private int rollDuration(short unit) {
        if ((animFrames[unit] >= 30) && (animFrames[unit] <= 70)) {
            return 6 + (requestRedraw() % 7);
        }
        return 6 + (requestRedraw() % 5);
    }


    /**
     * Low byte first, then high byte. Returns offset + 2. For example, 300 writes 0x2C, 0x01.
     */
    private static short writeShort(short value, byte[] buffer, short offset) {
        buffer[offset++] = (byte) value;
        buffer[offset++] = (byte) (value >> 8);
        return offset;
    }

    /**
     * For each id from 229 to 231 it writes 0 when the slot is absent. When present, it writes 1,
     * the name length n, n name bytes and 18 bytes of fields, for 2 + n + 18 bytes in total. Names
     * are cut to 20 bytes, so the three slots take at most 120 bytes.
     */
    private short writeSlots(byte[] buffer, short offset) {
        for (short i = 229; i < 232; i++) {
            if (bonus2[i] > 0) {
                buffer[offset++] = 1;
                // room for the name length, filled in after the name
                offset++;
                byte nameLength = 0;
                try {
                    byte[] nameBytes = names[i].getBytes("UTF-8");

                    // a name shorter than 20 bytes ends the loop through the caught exception
                    while (nameLength < 20) {
                        buffer[offset++] = nameBytes[nameLength++];
                    }
                } catch (Exception e) {
                }

                // Fills the byte reserved before the name. After n name bytes, offset - n - 1
                // points back at it.
                buffer[offset - nameLength - 1] = nameLength;
                byte terrain = tileTerrain[i];
                buffer[offset++] = terrain;
                buffer[offset++] = actionPoints3[i];
                buffer[offset++] = (byte) attacks[i];
                buffer[offset++] = (byte) (attacks[i] >> 8);
                buffer[offset++] = energy[i];
                buffer[offset++] = healBonus[i];
                buffer[offset++] = agilities[i];
                buffer[offset++] = animFrames[i];
                buffer[offset++] = eventIds[i];
                buffer[offset++] = (byte) bonuses[i];
                buffer[offset++] = (byte) (bonuses[i] >> 8);
                buffer[offset++] = rewardLevels[i];
                buffer[offset++] = colors[i];
                buffer[offset++] = guards[i];
                buffer[offset++] = maxEnergy[i];
                buffer[offset++] = dexterity[i];
                // auxScores is indexed from 0 for id 229.
                buffer[offset++] = (byte) auxScores[i - 229];
                buffer[offset++] = (byte) (auxScores[i - 229] >> 8);
            } else {
                buffer[offset++] = 0;
            }
        }
        return offset;
    }

    /**
     * actionCode picks the slot to fill, and loadRecords reads slots 0 and 1 only.
     */
    private synchronized void saveCurrent() {
        hpCurves[actionCode] = unitIds[playerIndex];
        playerNames[actionCode] = names[unitIds[playerIndex]];
        mpCurves[actionCode] = animStep2;
        expTable[actionCode] = gameSeed;
        planCounter += 1;
        markFirstCall();
    }

    /**
     * For each id from 229 to 231 it reads a present byte. When present, it reads a length byte L,
     * L - 1 name bytes, one skipped byte, then the fields below. It returns the offset just past
     * the last slot.
     */
    private int readSlots(byte[] buffer, int offset) {
        for (short i = 229; i < 232; i++) {
            byte present = buffer[offset++];

            if (present > 0) {
                // The slot's id is set to itself so that writeSlots sees it as present.
                bonus2[i] = i;
                byte j = 0;
                byte nameLength = buffer[offset++];
                byte[] nameBytes = new byte[nameLength - 1];

                while (j < nameLength - 1) {
                    nameBytes[j++] = buffer[offset++];
                }

                offset++;

                try {
                    names[i] = new String(nameBytes, "UTF-8");
                } catch (Exception e) {
                }

                tileTerrain[i] = buffer[offset++];
                actionPoints3[i] = buffer[offset++];
                attacks[i] = (short) ((buffer[offset + 1] << 8) | (buffer[offset] & 255));
                offset += 2;
                energy[i] = buffer[offset++];
                animFrames[i] = buffer[offset++];
                healBonus[i] = buffer[offset++];
                agilities[i] = buffer[offset++];
                eventIds[i] = buffer[offset++];
                bonuses[i] = (short) ((buffer[offset + 1] << 8) | (buffer[offset] & 255));
                offset += 2;
                rewardLevels[i] = buffer[offset++];
                colors[i] = buffer[offset++];
                guards[i] = buffer[offset++];
                maxEnergy[i] = buffer[offset++];
                dexterity[i] = buffer[offset++];
                auxScores[i - 229] = (short) ((buffer[offset + 1] << 8) | (buffer[offset] & 255));
                offset += 2;
            } else {
                bonus2[i] = 0;
            }
        }
        return offset;
    }
}
