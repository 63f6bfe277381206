package game;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class BattleThread extends Thread
{
	public byte[] flags;
	public short[] unitIds;
	public byte[][] groupMembers;
	public byte[] unitFlags;
	public String[] labels2;
	public short[] unitGroup;
	public short[] leaders;
	public byte[] levels;
	public short[] attackPoints;
	public short[] unitMorale;
	public short[] cellRange;
	public short[] bonuses2;
	public int[] experience;
	public byte[] cellRows;
	public byte[] memberCount;
	public byte[] overflowCounts;
	public byte[] altCount;
	public short[] unitScores;
	public short[] attacks2;
	public byte[] cellTerrain;
	public byte[] flags2;
	public byte[] cellWeight;
	public short[][] groupUnits;
	public short[][] attackTargets;
	public short[][] reserveUnits;
	public byte[] tileTerrain;
	public short[] attacks;
	public byte[] energy;
	public byte[] actionPoints3;
	public byte[] healBonus;
	public byte[] animFrames;
	public byte[] eventIds;
	public byte[] agilities;
	public short[] bonuses;
	public byte[] rewardLevels;
	public byte[] colors;
	public byte allyCount;
	public byte[] allyGroups;
	private byte[] handKinds;
	public byte mode;
	public BattleCanvas view;
	public byte playerIndex;
	public byte activeUnit;
	public byte targetUnit;
	public byte actorUnit;
	private byte[] headerMagic;
	public byte animStep2;
	public short gameSeed;
	public byte focusedCharacter;
	private byte[] activeUnitIds;
	private byte[] interiorUnits;
	private byte activeCount;
	private byte interiorCount;
	public byte[][] adjacency2;
	public byte[] auxFlags;
	public byte[] auxLevels;
	public String saveKey;
	public String loginName;
	public String footerText2;
	
	private void chooseAction2()
	{
		byte city;
		//PICK ONE OF THE FACTION'S CITIES, SOMETIMES ONE OF THE BORDER CITIES
		if(requestRedraw() % 10 > 7 && interiorCount > 0)
			city = interiorUnits[requestRedraw() % interiorCount];
		else
			city = activeUnitIds[requestRedraw() % activeCount];
		//A CITY WITH GOLD THAT IS NOT FULLY DEVELOPED MAY ALSO BE DEVELOPED
		int limit;
		if(attackPoints[city] < 50 || (cellRange[city] >= 999 && bonuses2[city] >= 999 && experience[city] >= 990000 && cellRows[city] >= 99))
			limit = 300;
		else
			limit = 500;
		//TRY UP TO 10 RANDOM ACTIONS
		byte tries;
		for(tries = 0; tries < 10; ++tries)
		{
			int action = requestRedraw() % limit;
			if(action < 40)
			{
				if(tryPoachGeneral())
					break;
			}
			else if(action < 100)
			{
				//TRADE GOLD FOR FOOD OR FOOD FOR GOLD, ELSE TRAIN AN OFFICER
				BattleThread battle = this;
				short lowest = 10000;
				short officer = 0;
				byte bestCity = 0;
				for(byte i = 0; i < battle.activeCount; ++i)
					if((battle.flags2[battle.activeUnitIds[i]] & 8) == 8 && battle.unitMorale[battle.activeUnitIds[i]] < 200 && battle.attackPoints[battle.activeUnitIds[i]] >= 500 && battle.unitMorale[battle.activeUnitIds[i]] < lowest)
					{
						lowest = battle.unitMorale[battle.activeUnitIds[i]];
						bestCity = battle.activeUnitIds[i];
					}
				boolean bool;
				if(lowest < 200)
				{
					battle.unitMorale[bestCity] += (battle.attackPoints[bestCity] << 2) / 9;
					battle.attackPoints[bestCity] -= battle.attackPoints[bestCity] / 3;
					bool = true;
				}
				else
				{
					for(byte i = 0; i < battle.activeCount; ++i)
						if((battle.flags2[battle.activeUnitIds[i]] & 8) == 8 && battle.attackPoints[battle.activeUnitIds[i]] < 200 && battle.unitMorale[battle.activeUnitIds[i]] >= 500 && battle.attackPoints[battle.activeUnitIds[i]] < lowest)
						{
							lowest = battle.attackPoints[battle.activeUnitIds[i]];
							bestCity = battle.activeUnitIds[i];
						}
					if(lowest < 200)
					{
						battle.attackPoints[bestCity] += battle.unitMorale[bestCity] / 4;
						battle.unitMorale[bestCity] -= battle.unitMorale[bestCity] / 3;
						bool = true;
					}
					else
					{
						byte bestRank = 0;
						for(byte i = 0; i < battle.activeCount; ++i)
							for(byte j = 0; j < battle.memberCount[battle.activeUnitIds[i]]; ++j)
								if((battle.flags2[battle.activeUnitIds[i]] & 2) == 2 && battle.attackPoints[battle.activeUnitIds[i]] >= 100 && battle.actionPoints3[battle.groupUnits[battle.activeUnitIds[i]][j]] > bestRank && battle.healBonus[battle.groupUnits[battle.activeUnitIds[i]][j]] < 80 && battle.agilities[battle.groupUnits[battle.activeUnitIds[i]][j]] >= 70)
								{
									bestCity = battle.activeUnitIds[i];
									officer = battle.groupUnits[bestCity][j];
									bestRank = battle.actionPoints3[officer];
								}
						if(bestRank > 0)
						{
							battle.trainUnit((byte)bestCity, officer);
							bool = true;
						}
						else
							bool = false;
					}
				}
				if(bool)
					break;
			}
			else if(action < 200)
			{
				if(planInteriorMove())
					break;
			}
			else if(action < 300)
			{
				reassignGovernor(city);
				break;
			}
			else if(action < 500)
			{
				//THE OFFICER WITH THE HIGHEST POLITICS WORKS ON THE CITY
				short officer = groupUnits[city][0];
				byte best = healBonus[officer];
				for(byte o = 1; o < memberCount[city]; ++o)
					if(best < healBonus[groupUnits[city][o]])
					{
						officer = groupUnits[city][o];
						best = healBonus[officer];
					}
				if(cellRows[city] >= 60)
				{
					if(requestRedraw() % 2 > 0)
					{
						if(cellRange[city] < 999 && bonuses2[city] < 999)
						{
							if(animStep2 >= 4 && animStep2 < 10)
							{
								attackUnit(city, officer);
								break;
							}
							rangedAttack(city, officer);
							break;
						}
						if(cellRange[city] < 999)
						{
							attackUnit(city, officer);
							break;
						}
						if(bonuses2[city] < 999)
						{
							rangedAttack(city, officer);
							break;
						}
					}
					if(experience[city] < 990000)
					{
						meleeAttack(city, officer);
						break;
					}
				}
				guardUnit(city, officer);
				break;
			}
		}
		if(tries >= 10)
			reassignGovernor(city);
	}
	
	//EQUIVALENT TO SAVE
	public final synchronized int serialize(byte mode)
	{
		byte[] os = auxFlags;
		//SAVE NUMBERS (THE FIRST 4 BYTES HOLD THE DATA LENGTH)
		short pos = 4;
		for(short i = 0; i < 8; ++i)
			os[pos++] = headerMagic[i];
		os[pos++] = playerIndex;
		os[pos++] = activeUnit;
		os[pos++] = focusedCharacter;
		os[pos++] = animStep2;
		os[pos++] = (byte)gameSeed;
		os[pos++] = (byte)(gameSeed >> 8);
		os[pos++] = this.mode;
		//SAVE CITY DATA
		for(short i = 1; i < 37; ++i)
		{
			os[pos++] = (byte)unitGroup[i];
			os[pos++] = (byte)(unitGroup[i] >> 8);
			os[pos++] = (byte)leaders[i];
			os[pos++] = (byte)(leaders[i] >> 8);
			os[pos++] = levels[i];
			os[pos++] = (byte)attackPoints[i];
			os[pos++] = (byte)(attackPoints[i] >> 8);
			os[pos++] = (byte)unitMorale[i];
			os[pos++] = (byte)(unitMorale[i] >> 8);
			os[pos++] = (byte)cellRange[i];
			os[pos++] = (byte)(cellRange[i] >> 8);
			os[pos++] = (byte)bonuses2[i];
			os[pos++] = (byte)(bonuses2[i] >> 8);
			os[pos++] = (byte)experience[i];
			os[pos++] = (byte)(experience[i] >> 8);
			os[pos++] = (byte)(experience[i] >> 16);
			os[pos++] = (byte)(experience[i] >> 24);
			os[pos++] = cellRows[i];
			os[pos++] = memberCount[i];
			os[pos++] = overflowCounts[i];
			os[pos++] = altCount[i];
			os[pos++] = (byte)unitScores[i];
			os[pos++] = (byte)(unitScores[i] >> 8);
			os[pos++] = (byte)attacks2[i];
			os[pos++] = (byte)(attacks2[i] >> 8);
			os[pos++] = cellTerrain[i];
			os[pos++] = flags2[i];
			os[pos++] = cellWeight[i];
			for(short j = 0; j < memberCount[i]; ++j)
				pos = writeShort(groupUnits[i][j], auxFlags, pos);
			for(short j = 0; j < altCount[i]; ++j)
				pos = writeShort(reserveUnits[i][j], auxFlags, pos);
			for(short j = 0; j < overflowCounts[i]; ++j)
				pos = writeShort(attackTargets[i][j], auxFlags, pos);
		}
		//SAVE OFFICER DATA
		for(short i = 1; i < 229; ++i)
		{
			os[pos++] = tileTerrain[i];
			os[pos++] = actionPoints3[i];
			os[pos++] = (byte)attacks[i];
			os[pos++] = (byte)(attacks[i] >> 8);
			os[pos++] = energy[i];
			os[pos++] = healBonus[i];
			os[pos++] = agilities[i];
			os[pos++] = animFrames[i];
			os[pos++] = eventIds[i];
			os[pos++] = (byte)bonuses[i];
			os[pos++] = (byte)(bonuses[i] >> 8);
			os[pos++] = rewardLevels[i];
			os[pos++] = colors[i];
		}
		pos = writeSlots(auxFlags, pos);
		//SAVE FACTION LEADER IDS
		for(short i = 1; i <= 8; ++i)
		{
			os[pos++] = (byte)unitIds[i];
			os[pos++] = (byte)(unitIds[i] >> 8);
		}
		//SAVE TREATIES
		os[pos++] = allyCount;
		for(short i = 0; i < allyCount; ++i)
		{
			os[pos++] = allyGroups[i];
			os[pos++] = handKinds[i];
		}
		os[0] = (byte)pos;
		os[1] = (byte)(pos >> 8);
		os[2] = (byte)(pos >> 16);
		os[3] = (byte)(pos >> 24);
		//THE SAVE NAME FOLLOWS THE DATA
		byte[] nameBytes = new byte[100];
		saveKey = new String();
		saveKey = saveKey = new StringBuffer().append(unitIds[playerIndex]).append("_").append(gameSeed).append("_").append(animStep2).append("_").toString();
		try
		{
			nameBytes = saveKey.getBytes("UTF-8");
		}
		catch(Exception ex)
		{
		}
		os[pos++] = (byte)nameBytes.length;
		for(short i = 0; i < nameBytes.length; ++i)
			os[pos++] = nameBytes[i];
		return pos;
	}
	
	//EQUIVALENT TO MAKING ACCOUNT
	public final synchronized void attack()
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore("login", true, RecordStore.AUTHMODE_PRIVATE, false);
			store.setMode(RecordStore.AUTHMODE_PRIVATE, false);
			byte[] n = loginName.getBytes("UTF-8");
			byte[] c = footerText2.getBytes("UTF-8");
			if(store.getNumRecords() <= 0)
			{
				store.addRecord(n, 0, n.length);
				store.addRecord(c, 0, c.length);
			}
			else
			{
				store.setRecord(1, n, 0, n.length);
				store.setRecord(2, c, 0, c.length);
			}
			//CLOSE UNTIL THE STORE IS NO LONGER OPEN
			try
			{
				for(short i = 0; i < 100; ++i)
					store.closeRecordStore();
			}
			catch(RecordStoreNotOpenException ex)
			{
			}
			return;
		}
		catch(Exception ex2)
		{
			if(store != null)
			{
				try
				{
					for(short i = 0; i < 100; ++i)
						store.closeRecordStore();
					return;
				}
				catch(RecordStoreNotOpenException ex3)
				{
					return;
				}
				catch(Exception ex4)
				{
					return;
				}
			}
			return;
		}
	}
	
	//EQUIVALENT TO LOGIN
	public final void handleSaveMenu()
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore("login", true, RecordStore.AUTHMODE_PRIVATE, false);
			if(store.getNumRecords() <= 0)
			{
				try
				{
					for(int i = 0; i < 100; ++i)
						store.closeRecordStore();
					return;
				}
				catch(RecordStoreNotOpenException ex)
				{
					return;
				}
			}
		}
		catch(RecordStoreNotOpenException ex2)
		{
			ex2.printStackTrace();
		}
		catch(RecordStoreFullException ex3)
		{
			ex3.printStackTrace();
		}
		catch(RecordStoreNotFoundException ex4)
		{
			ex4.printStackTrace();
		}
		catch(RecordStoreException ex5)
		{
			ex5.printStackTrace();
		}
		try
		{
			byte[] n = store.getRecord(1);
			loginName = new String(n, "UTF-8");
			byte[] c = store.getRecord(2);
			footerText2 = new String(c, "UTF-8");
			try
			{
				for(int j = 0; j < 100; ++j)
					store.closeRecordStore();
			}
			catch(RecordStoreNotOpenException ex6)
			{
			}
		}
		catch(Exception ex7)
		{
			if(store != null)
			{
				try
				{
					for(int k = 0; k < 100; ++k)
						store.closeRecordStore();
					return;
				}
				catch(RecordStoreNotOpenException ex8)
				{
					return;
				}
				catch(Exception ex9)
				{
					return;
				}
			}
			return;
		}
	}
	
	//EQUIVALENT TO OVERWRITE (FROM SAVE SCREEN)
	public final synchronized int handleStatKey()
	{
		byte[] os = auxFlags;
		int sz = serialize((byte)0);
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore("record", true, 1, true);
			if(store.getNumRecords() <= 0)
				store.addRecord(os, 0, sz);
			else
				store.setRecord(1, os, 0, sz);
			try
			{
				for(int i = 0; i < 100; ++i)
					store.closeRecordStore();
			}
			catch(RecordStoreNotOpenException ex)
			{
			}
			return sz;
		}
		catch(Exception ex2)
		{
			if(store != null)
			{
				try
				{
					for(int i = 0; i < 100; ++i)
						store.closeRecordStore();
				}
				catch(RecordStoreNotOpenException ex3)
				{
				}
				catch(Exception ex4)
				{
				}
			}
			return -1;
		}
	}
	
	//EQUIVALENT TO LOAD (FROM SAVE SCREEN)
	public final synchronized boolean pause(int slot)
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore("record", true, 1, false);
			if(store.getNumRecords() <= 0)
			{
				try
				{
					for(int i = 0; i < 100; ++i)
						store.closeRecordStore();
					return false;
				}
				catch(RecordStoreNotOpenException ex)
				{
					return false;
				}
			}
			auxLevels = store.getRecord(1);
			//THE SAVE NAME STARTS WHERE THE STORED DATA LENGTH POINTS
			int pos = auxLevels[3] << 24 | (auxLevels[2] << 16 & 0xFF0000) | (auxLevels[1] << 8 & 0xFF00) | (auxLevels[0] & 0xFF);
			byte bNameLength = auxLevels[pos++];
			byte[] name = new byte[50];
			for(byte i = 0; i < bNameLength; ++i)
				name[i] = auxLevels[pos++];
			view.labels[slot] = new String(name, "UTF-8");
			view.labels[slot] = view.formatGeneralName(view.labels[slot]);
			view.bonus[slot] = auxLevels;
			try
			{
				for(int i = 0; i < 100; ++i)
					store.closeRecordStore();
			}
			catch(RecordStoreNotOpenException ex2)
			{
			}
			return true;
		}
		catch(Exception ex3)
		{
			if(store != null)
			{
				try
				{
					for(int i = 0; i < 100; ++i)
						store.closeRecordStore();
				}
				catch(RecordStoreNotOpenException ex4)
				{
				}
				catch(Exception ex5)
				{
				}
			}
			return false;
		}
	}
}
