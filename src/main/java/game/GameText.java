/*
 * Holds the game's fixed display text as static arrays and strings, plus one helper that formats a
 * day number. Several arrays line up by position: tactics and tacticDescriptions both have sixteen
 * entries, and skillNames, skillSymbols and strategyDescriptions each have six.
 */
package game;

public final class GameText {
	/**
	 * Index 0 is an empty string, so real city names sit at indexes 1 to 80.
	 */
	public static final String[] cityNames = { "", "上谷", "昌黎", "辽东", "代郡",
			"辽西", "蓟", "西凉", "雁门关", "渤海", "上郡", "邺", "晋城", "南皮", "东莱", "金城",
			"安定", "河西", "北海", "北地", "上党", "魏郡", "济南", "陇西", "东郡", "河东", "任城",
			"天水", "洛阳", "虎牢关", "陈留", "陈仓", "长安", "弘农", "徐州", "武都", "许昌", "谯郡",
			"淮安", "武关", "沓中", "南阳", "寿春", "阳平关", "汉中", "汝南", "广陵", "上庸", "新野",
			"梓潼", "阆中", "襄阳", "建业", "庐江", "吴郡", "成都", "德阳", "永安", "江陵", "江夏",
			"新都", "会稽", "犍为", "江州", "涪陵", "柴桑", "巴陵", "朱提", "武陵", "豫章", "山越",
			"越嶲", "长沙", "庐陵", "牂牁", "建安", "卢津关", "零陵", "建宁", "桂阳", "夷洲" };

	/**
	 * Six groups of four commands each, looked up as [group][command].
	 */
	public static final String[][] actionNames = {
			{ "移动", "战争", "征兵", "输送" }, { "搜索", "登用", "奖赏", "任命" },
			{ "开垦", "劝商", "治水", "巡查" }, { "同盟", "离间", "招揽", "情报" },
			{ "金粮", "武器", "学院", "医馆" }, { "存储", "读取", "环境", "退出" } };

	public static final String[] searchResults = { "一无所获!", "征得粮草:",
			"获得黄金", "偶遇贤才", "寻得宝物." };

	/**
	 * The rows are ragged. Row 3 has eight messages and the others have five, some of them empty
	 * strings.
	 */
	public static final String[][] eventMessages = {
			{ "末将即刻出发!", "无目标城池!", "誓死拿下敌军城池!", "", "" },
			{ "成功结盟", "同盟失败", "", "", "" },
			{ "登用成功", "登用失败", "武将的忠诚度提高!", " 吾誓与此城同命!", "此城乃君主治所!" },
			{ "本城农业水平提高了!", "城市的经济迅猛发展!", "此城田土广辟",
					"本城抗灾能力提高", "城市秩序更加稳定", "此城人民丰赡", "此城无惧水旱", "此城户口殷盛" },
			{ "交易成功", "成功购得武器", "马匹", "武将智力得到提高", "体力恢复了" },
			{ "离间失败", "离间成功", "招揽失败", "招揽成功", "破坏" } };

	public static final String[] tactics = { "火计", "陷阱", "虚兵", "要击", "乱水",
			"火箭", "共杀", "伪击转杀", "笼络", "落石", "连环", "十面埋伏", "水攻", "连弩", "劫火",
			"奇门遁甲" };

	public static final String[] armyActions = { "前进", "待机", "撤退", "包围", "计策" };

	/**
	 * Index 0 is empty, so army types start at 1.
	 */
	public static final String[] armyTypes = { "", "平军", "水军", "山军" };

	public static final String[] directions = { "左", "右" };

	public static final String[] positions = { "上", "下" };

	public static String[] endingTexts = {
			" 经过多年征战,终于实现了宇内混一!",
			" 势力被消灭了,全国局势仍处于混乱之中..." };

	public static final String[] skillNames = { "咒缚", "挑战", "连弩", "呐喊", "火矢",
			"爆炎" };

	/**
	 * Each entry pairs with the skillNames entry at the same index.
	 */
	public static final String[] skillSymbols = { " ", "咒", " ", "弩", "士", "火" };

	/**
	 * Index 0 is empty, so outcomes start at 1.
	 */
	public static final String[] battleEvents = { "", "击毙敌将!", "我方武将阵亡!",
			"擒获敌将!", "我方武将被俘!", "敌将逃窜!", "我方武将已撤退!" };

	public static final String[] soundOptions = { "音乐", "音效", "音量" };
	public static final String[] switchOptions = { "开启", "关闭" };
	public static final String[] levels = { "微", "低", "中", "高", "强" };

	/**
	 * Each entry describes the tactics entry at the same index, including its movement cost.
	 */
	public static final String[] tacticDescriptions = {
			"用于平原,树林的敌军.需机动力:6",
			"用于山地,树林的敌军.减少敌将的体力.需机动力:5",
			"用于山地,树林的敌军,限制敌军移动.需机动力:6",
			"用于山地,树林的敌军,武力低的武将使用效果不好.需机动力:6",
			"用于水中的敌军.需机动力:7",
			"用于主将,减少军粮.需机动力:8",
			"用于两支以上相邻的敌军,而且一支必须在山地,我军必须与山地军相邻.需机动力:8",
			"用于城中的敌军,但必须与敌军相邻.需机动力:8",
			"笼络敌军中忠诚低的武将.需机动力:10",
			"我军在山地或城中,敌军相邻.杀伤敌兵,减少敌将体力.需机动力:10",
			"用于两支以上的相邻敌军,而且一支必须在水中.限制复数敌军的行动.需机动力:10",
			"我军在树林中,施用此计,我军自损100兵,但如果敌军进入此树林,则伤亡惨重.需机动力:10",
			"用于两支以上相邻的敌军,而且一支必须在水中.需机动力:12",
			"适用于守城,对敌军造成大伤害.需机动力:10",
			"用于两支以上相邻的敌军,而且一支在平原或树林.需机动力:12",
			"用于山地,树林,平原的敌军.限制敌军移动,且日减100兵.需机动力:10" };

	public static final String[] strategyDescriptions = {
			"限制敌将行动.耗费3个计策点",
			"向敌将发出单挑邀请.耗费5个计策点",
			"箭手射程增加.耗费7个计策点",
			"全军攻击力增加.耗费8个计策点",
			"箭手攻击力大大增加.耗费10个计策点",
			"利用火器攻击敌军.耗费12个计策点" };

	public static final String[] itemNames = { "获得兵器 青釭剑",
			"获得防具 龙鳞宝铠", "获得兵器 倚天剑", "获得兵器 七星剑", "获得兵器 龙牙刀" };

	public static String surrenderMessage = "君主不能投降!";
	public static String selectHeirMessage = "请选择继位君主";
	public static String selectRecruitMessage = "请选择登用武将";
	public static String createGeneralMessage = "选择自建武将";
	public static String appointRulerMessage = "任命自建君主";
	public static String deleteGeneralMessage = "删除自建武将";
	public static String buildCapitalMessage = "选择一个空城建都";

	public static final String[] sourceTags = { "(网)", "(本)", "(临)" };

	static {
		String[] categoryNames = { "军事", "人事", "内政", "战略", "集市", "系统" };
		String[] leaderNames = { "刘备", "曹操", "袁绍", "孙坚", "董卓", "丁原" };
		String[] seasonNames = { "春", "夏", "秋", "冬" };
	}

	/**
	 * Builds the label by concatenation, so formatDay(3) gives "第3日".
	 */
	public static final String formatDay(int day) {
		return new StringBuffer().append("第").append(day).append("日")
				.toString();
	}

}
