package game;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class BattleThread extends Thread
{
	public byte[] factionFlags;
	public short[] factionLeaders;
	public byte[][] relations;
	public byte[] factionStatus;
	public String[] names;
	public short[] soldiers;
	public short[] training;
	public byte[] cityOwner;
	public short[] gold;
	public short[] food;
	public short[] agriculture;
	public short[] commerce;
	public int[] population;
	public byte[] publicOrder;
	public byte[] officerCount;
	public byte[] prisonerCount;
	public byte[] hiddenCount;
	public short[] defense;
	public short[] floodControl;
	public byte[] cityType;
	public byte[] cityFlags;
	public byte[] cityState;
	public short[][] officers;
	public short[][] prisoners;
	public short[][] hiddenOfficers;
	public byte[] officerFaction;
	public short[] troops;
	public byte[] war;
	public byte[] rank;
	public byte[] politics;
	public byte[] charm;
	public byte[] officerLoyalty;
	public byte[] intelligence;
	public short[] merit;
	public byte[] age;
	public byte[] officerState;
	public byte treatyCount;
	public byte[] treatyFactions;
	private byte[] treatyTerms;
	public byte difficulty;
	public BattleCanvas canvas;
	public byte playerFaction;
	public byte scenario;
	public byte selectedCity;
	public byte selectedOfficer;
	private byte[] settings;
	public byte month;
	public short year;
	public byte turnFaction;
	private byte[] ownCities;
	private byte[] borderCities;
	private byte ownCityCount;
	private byte borderCityCount;
	public byte[][] eventData;
	public byte[] saveBuffer;
	public byte[] loadBuffer;
	public String saveName;
	public String userName;
	public String password;
	
	private void chooseAction2()
	{
		byte city;
		//PICK ONE OF THE FACTION'S CITIES, SOMETIMES ONE OF THE BORDER CITIES
		if(yMine() % 10 > 7 && borderCityCount > 0)
			city = borderCities[yMine() % borderCityCount];
		else
			city = ownCities[yMine() % ownCityCount];
		//A CITY WITH GOLD THAT IS NOT FULLY DEVELOPED MAY ALSO BE DEVELOPED
		int limit;
		if(gold[city] < 50 || (agriculture[city] >= 999 && commerce[city] >= 999 && population[city] >= 990000 && publicOrder[city] >= 99))
			limit = 300;
		else
			limit = 500;
		//TRY UP TO 10 RANDOM ACTIONS
		byte tries;
		for(tries = 0; tries < 10; ++tries)
		{
			int action = yMine() % limit;
			if(action < 40)
			{
				if(tryCapture())
					break;
			}
			else if(action < 100)
			{
				//TRADE GOLD FOR FOOD OR FOOD FOR GOLD, ELSE TRAIN AN OFFICER
				BattleThread battle = this;
				short lowest = 10000;
				short officer = 0;
				byte bestCity = 0;
				for(byte i = 0; i < battle.ownCityCount; ++i)
					if((battle.cityFlags[battle.ownCities[i]] & 8) == 8 && battle.food[battle.ownCities[i]] < 200 && battle.gold[battle.ownCities[i]] >= 500 && battle.food[battle.ownCities[i]] < lowest)
					{
						lowest = battle.food[battle.ownCities[i]];
						bestCity = battle.ownCities[i];
					}
				boolean bool;
				if(lowest < 200)
				{
					battle.food[bestCity] += (battle.gold[bestCity] << 2) / 9;
					battle.gold[bestCity] -= battle.gold[bestCity] / 3;
					bool = true;
				}
				else
				{
					for(byte i = 0; i < battle.ownCityCount; ++i)
						if((battle.cityFlags[battle.ownCities[i]] & 8) == 8 && battle.gold[battle.ownCities[i]] < 200 && battle.food[battle.ownCities[i]] >= 500 && battle.gold[battle.ownCities[i]] < lowest)
						{
							lowest = battle.gold[battle.ownCities[i]];
							bestCity = battle.ownCities[i];
						}
					if(lowest < 200)
					{
						battle.gold[bestCity] += battle.food[bestCity] / 4;
						battle.food[bestCity] -= battle.food[bestCity] / 3;
						bool = true;
					}
					else
					{
						byte bestRank = 0;
						for(byte i = 0; i < battle.ownCityCount; ++i)
							for(byte j = 0; j < battle.officerCount[battle.ownCities[i]]; ++j)
								if((battle.cityFlags[battle.ownCities[i]] & 2) == 2 && battle.gold[battle.ownCities[i]] >= 100 && battle.rank[battle.officers[battle.ownCities[i]][j]] > bestRank && battle.politics[battle.officers[battle.ownCities[i]][j]] < 80 && battle.intelligence[battle.officers[battle.ownCities[i]][j]] >= 70)
								{
									bestCity = battle.ownCities[i];
									officer = battle.officers[bestCity][j];
									bestRank = battle.rank[officer];
								}
						if(bestRank > 0)
						{
							battle.trainOfficer((byte)bestCity, officer);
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
				if(tryMove())
					break;
			}
			else if(action < 300)
			{
				actWithGroup(city);
				break;
			}
			else if(action < 500)
			{
				//THE OFFICER WITH THE HIGHEST POLITICS WORKS ON THE CITY
				short officer = officers[city][0];
				byte best = politics[officer];
				for(byte o = 1; o < officerCount[city]; ++o)
					if(best < politics[officers[city][o]])
					{
						officer = officers[city][o];
						best = politics[officer];
					}
				if(publicOrder[city] >= 60)
				{
					if(yMine() % 2 > 0)
					{
						if(agriculture[city] < 999 && commerce[city] < 999)
						{
							if(month >= 4 && month < 10)
							{
								attackUnit(city, officer);
								break;
							}
							rangedAttack(city, officer);
							break;
						}
						if(agriculture[city] < 999)
						{
							attackUnit(city, officer);
							break;
						}
						if(commerce[city] < 999)
						{
							rangedAttack(city, officer);
							break;
						}
					}
					if(population[city] < 990000)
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
			actWithGroup(city);
	}
	
	//EQUIVALENT TO SAVE
	public final synchronized int serialize(byte mode)
	{
		byte[] os = saveBuffer;
		//SAVE NUMBERS (THE FIRST 4 BYTES HOLD THE DATA LENGTH)
		short pos = 4;
		for(short i = 0; i < 8; ++i)
			os[pos++] = settings[i];
		os[pos++] = playerFaction;
		os[pos++] = scenario;
		os[pos++] = turnFaction;
		os[pos++] = month;
		os[pos++] = (byte)year;
		os[pos++] = (byte)(year >> 8);
		os[pos++] = difficulty;
		//SAVE CITY DATA
		for(short i = 1; i < 37; ++i)
		{
			os[pos++] = (byte)soldiers[i];
			os[pos++] = (byte)(soldiers[i] >> 8);
			os[pos++] = (byte)training[i];
			os[pos++] = (byte)(training[i] >> 8);
			os[pos++] = cityOwner[i];
			os[pos++] = (byte)gold[i];
			os[pos++] = (byte)(gold[i] >> 8);
			os[pos++] = (byte)food[i];
			os[pos++] = (byte)(food[i] >> 8);
			os[pos++] = (byte)agriculture[i];
			os[pos++] = (byte)(agriculture[i] >> 8);
			os[pos++] = (byte)commerce[i];
			os[pos++] = (byte)(commerce[i] >> 8);
			os[pos++] = (byte)population[i];
			os[pos++] = (byte)(population[i] >> 8);
			os[pos++] = (byte)(population[i] >> 16);
			os[pos++] = (byte)(population[i] >> 24);
			os[pos++] = publicOrder[i];
			os[pos++] = officerCount[i];
			os[pos++] = prisonerCount[i];
			os[pos++] = hiddenCount[i];
			os[pos++] = (byte)defense[i];
			os[pos++] = (byte)(defense[i] >> 8);
			os[pos++] = (byte)floodControl[i];
			os[pos++] = (byte)(floodControl[i] >> 8);
			os[pos++] = cityType[i];
			os[pos++] = cityFlags[i];
			os[pos++] = cityState[i];
			for(short j = 0; j < officerCount[i]; ++j)
				pos = writeShort(officers[i][j], saveBuffer, pos);
			for(short j = 0; j < hiddenCount[i]; ++j)
				pos = writeShort(hiddenOfficers[i][j], saveBuffer, pos);
			for(short j = 0; j < prisonerCount[i]; ++j)
				pos = writeShort(prisoners[i][j], saveBuffer, pos);
		}
		//SAVE OFFICER DATA
		for(short i = 1; i < 229; ++i)
		{
			os[pos++] = officerFaction[i];
			os[pos++] = rank[i];
			os[pos++] = (byte)troops[i];
			os[pos++] = (byte)(troops[i] >> 8);
			os[pos++] = war[i];
			os[pos++] = politics[i];
			os[pos++] = intelligence[i];
			os[pos++] = charm[i];
			os[pos++] = officerLoyalty[i];
			os[pos++] = (byte)merit[i];
			os[pos++] = (byte)(merit[i] >> 8);
			os[pos++] = age[i];
			os[pos++] = officerState[i];
		}
		pos = writeSlots(saveBuffer, pos);
		//SAVE FACTION LEADER IDS
		for(short i = 1; i <= 8; ++i)
		{
			os[pos++] = (byte)factionLeaders[i];
			os[pos++] = (byte)(factionLeaders[i] >> 8);
		}
		//SAVE TREATIES
		os[pos++] = treatyCount;
		for(short i = 0; i < treatyCount; ++i)
		{
			os[pos++] = treatyFactions[i];
			os[pos++] = treatyTerms[i];
		}
		os[0] = (byte)pos;
		os[1] = (byte)(pos >> 8);
		os[2] = (byte)(pos >> 16);
		os[3] = (byte)(pos >> 24);
		//THE SAVE NAME FOLLOWS THE DATA
		byte[] nameBytes = new byte[100];
		saveName = new String();
		saveName = saveName = new StringBuffer().append(factionLeaders[playerFaction]).append("_").append(year).append("_").append(month).append("_").toString();
		try
		{
			nameBytes = saveName.getBytes("UTF-8");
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
			byte[] n = userName.getBytes("UTF-8");
			byte[] c = password.getBytes("UTF-8");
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
			userName = new String(n, "UTF-8");
			byte[] c = store.getRecord(2);
			password = new String(c, "UTF-8");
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
		byte[] os = saveBuffer;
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
			loadBuffer = store.getRecord(1);
			//THE SAVE NAME STARTS WHERE THE STORED DATA LENGTH POINTS
			int pos = loadBuffer[3] << 24 | (loadBuffer[2] << 16 & 0xFF0000) | (loadBuffer[1] << 8 & 0xFF00) | (loadBuffer[0] & 0xFF);
			byte bNameLength = loadBuffer[pos++];
			byte[] name = new byte[50];
			for(byte i = 0; i < bNameLength; ++i)
				name[i] = loadBuffer[pos++];
			canvas.labels[slot] = new String(name, "UTF-8");
			canvas.labels[slot] = canvas.formatLabel(canvas.labels[slot]);
			canvas.bonus[slot] = loadBuffer;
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
