package game;

import java.io.InputStream;
import java.util.Random;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class BattleThread extends Thread {

    public byte[] factionIds;

    public short[] rulers;

    public byte[][] factionCities;

    public short[] agriculture;

    public short[] commerce;

    public int[] population;

    public byte[] disasterPrevention;

    public int score;
    /// Unification degree shown on the ending screen.
    public int unificationScore;

    public byte rank = 9;

    private int bestScore = 2000;

    private int bestIndex;

    public byte[] narrativeTiers;

    // ==================== 民情描述 ====================

    public String[][] narrativeTexts = {{"\u6781\u5ea6\u8d2b\u7620\u7684\u571f\u5730, \u6839\u672c\u65e0\u6cd5\u751f\u4ea7\u51fa\u7cae\u98df,\u997f\u6b8d\u904d\u91ce,\u767e\u59d3\u82e6\u4e0d\u582a\u8a00",
            "\u571f\u5730\u8d44\u6e90\u975e\u5e38\u532e\u4e4f,\u7cae\u98df\u6536\u6210\u975e\u5e38\u4f4e\u4e0b,\u5404\u5730\u767e\u59d3\u997f\u6b7b\u73b0\u8c61\u65f6\u6709\u53d1\u751f,\u65e0\u6cd5\u7ee7\u7eed\u751f\u6d3b\u4e0b\u53bb",
            "\u519c\u4e1a\u53d1\u5c55\u8f83\u4e3a\u843d\u540e,\u7cae\u98df\u4ea7\u91cf\u4ecd\u65e0\u6cd5\u6ee1\u8db3\u767e\u59d3\u7684\u751f\u6d3b,\u5404\u5730\u7530\u91cc,\u5730\u91cc\u4e00\u7247\u83dc\u8272",
            "\u968f\u7740\u519c\u4e1a\u5730\u9010\u6b65\u53d1\u5c55,\u7cae\u98df\u4ea7\u91cf\u57fa\u672c\u8fbe\u5230\u4e86\u767e\u59d3\u751f\u6d3b\u5730\u9700\u6c42",
            "\u968f\u7740\u571f\u5730\u5730\u4e0d\u65ad\u5f00\u53d1,\u7cae\u98df\u4ea7\u91cf\u5df2\u8f83\u4e3a\u5bcc\u88d5,\u767e\u59d3\u5403\u996d\u95ee\u9898\u5df2\u5b8c\u5168\u89e3\u51b3\u4e86",
            "\u65b0\u7684\u519c\u4e1a\u5de5\u5177\u5730\u4e0d\u65ad\u51fa\u73b0,\u5728\u571f\u5730\u4f5c\u4e1a\u4e2d\u7684\u9010\u6e10\u666e\u53ca,\u5404\u5730\u7cae\u98df\u5df2\u6781\u4e3a\u5145\u88d5",
            "\u519c\u4e1a\u53d1\u5c55\u7a7a\u524d,\u7cae\u98df\u5e74\u5e74\u4e30\u4ea7,\u4eba\u6c11\u8863\u98df\u65e0\u5fe7"},
            {"\u6781\u5ea6\u843d\u540e\u7684\u5546\u4e1a,\u4eba\u4eec\u6700\u57fa\u672c\u7684\u7269\u54c1\u4ea4\u6362\u90fd\u65e0\u6cd5\u8fdb\u884c.\u56fd\u5bb6\u8d2b\u82e6\u4e0d\u582a",
            "\u5546\u4e1a\u8d44\u6e90\u975e\u5e38\u8d2b\u4e4f,\u4eba\u4eec\u65e0\u6cd5\u5f97\u5230\u6700\u57fa\u672c\u7684\u751f\u6d3b\u7528\u54c1,\u751f\u6d3b\u975e\u5e38\u8270\u8f9b",
            "\u5546\u4e1a\u53d1\u5c55\u4ecd\u8f83\u4e3a\u843d\u540e,\u5546\u52a1\u6d3b\u52a8\u8f83\u5c11, \u767e\u59d3\u751f\u6d3b\u6c34\u5e73\u975e\u5e38\u4f4e\u4e0b",
            "\u968f\u7740\u5546\u4e1a\u5730\u9010\u6b65\u53d1\u5c55,\u5546\u52a1\u6d3b\u52a8\u57fa\u672c\u8fbe\u5230\u4e86\u767e\u59d3\u751f\u6d3b\u5730\u9700\u6c42",
            "\u968f\u7740\u5b98\u5e9c\u7684\u4e0d\u65ad\u91cd\u89c6,\u5546\u4e1a\u53d1\u5c55\u5df2\u8f83\u4e3a\u53d1\u8fbe,\u56fd\u5bb6\u7ecf\u6d4e\u72b6\u51b5\u6709\u4e86\u5f88\u5927\u6539\u5584",
            "\u4e0e\u5916\u56fd\u7684\u7ecf\u6d4e\u5f80\u6765,\u4f7f\u5f97\u56fd\u5bb6\u5546\u52a1\u53d1\u5c55\u6781\u5ea6\u53d1\u8fbe,\u767e\u59d3\u751f\u6d3b\u5728\u4e86\u4e00\u4e2a\u5bcc\u88d5\u7684\u56fd\u5bb6\u4e2d",
            "\u56fd\u5bb6\u7684\u7ecf\u6d4e\u53d1\u5c55\u4e3e\u4e16\u7f55\u89c1, \u65b0\u7684\u9886\u57df\u7684\u7ecf\u6d4e\u5f80\u6765\u4e0d\u65ad\u589e\u5f3a\u672c\u56fd\u7684\u7ecf\u6d4e\u5b9e\u529b"},
            {"\u761f\u75ab,\u8757\u866b,\u65f1\u6d9d,\u5404\u79cd\u707e\u5bb3\u904d\u5730,\u6c11\u4e0d\u804a\u751f",
            "\u761f\u75ab\u7b49\u8fd9\u79cd\u707e\u5bb3\u4ecd\u65f6\u6709\u53d1\u751f,\u767e\u59d3\u707e\u96be\u6df1\u91cd",
            "\u7531\u4e8e\u65b0\u56fd\u5bb6\u5b98\u5e9c\u7684\u4e00\u5b9a\u91cd\u89c6,\u707e\u5bb3\u5728\u4e00\u5b9a\u7a0b\u5ea6\u4e0a\u5f97\u5230\u4e86\u904f\u5236",
            "\u7ecf\u8fc7\u5b98\u5e9c\u7684\u4e0d\u65ad\u52aa\u529b,\u707e\u5bb3\u9632\u5fa1\u63aa\u65bd\u9010\u6e10\u5b9e\u65bd,\u767e\u59d3\u57fa\u672c\u8fdc\u79bb\u4e86\u707e\u5bb3\u75db\u82e6",
            "\u5927\u575d\u5efa\u6210,\u5404\u79cd\u6cbb\u7406\u707e\u5bb3\u63aa\u65bd\u4e95\u7136\u6709\u5e8f,\u767e\u59d3\u518d\u65e0\u707e\u5bb3\u4e4b\u5fe7"},
            {"\u7ecf\u8fc7\u591a\u5e74\u7684\u6218\u4e89,\u5404\u5730\u4e00\u7247\u8352\u829c,\u5404\u57ce\u5e02\u4eba\u4e01\u7a00\u5c11,\u767e\u91cc\u96be\u89c1\u4e00\u4eba",
            "\u6218\u540e\u6062\u590d\u4ecd\u6ca1\u6709\u8db3\u591f\u7684\u8fdb\u884c,\u5404\u57ce\u5e02\u52b3\u52a8\u529b\u8d44\u6e90\u4ecd\u7a0d\u663e\u4e0d\u8db3",
            "\u6218\u4e89\u7684\u785d\u70df\u9010\u6e10\u8fdc\u53bb,\u5404\u57ce\u5e02\u4eba\u53e3\u8d44\u6e90\u5df2\u5b8c\u5168\u6ee1\u8db3\u4e86\u52b3\u52a8\u7684\u9700\u6c42",
            "\u56fd\u5bb6\u5f00\u59cb\u91cd\u89c6\u4e86\u57ce\u5e02\u7684\u5efa\u8bbe,\u57ce\u5e02\u89c4\u6a21\u53d1\u5c55\u7a33\u5b9a,\u5927\u578b\u57ce\u5e02\u9010\u6b65\u5174\u8d77",
            "\u7ecf\u8fc7\u56fd\u5bb6\u591a\u65b9\u9762\u52aa\u529b,\u57ce\u5e02\u5411\u90fd\u5e02\u5316\u53d1\u5c55\u5f00\u59cb,\u5404\u57ce\u5e02\u6b23\u6b23\u5411\u8363",
            "\u5404\u5730\u53d1\u5c55\u5e73\u8861,\u90fd\u5e02\u5316\u53d1\u5c55\u5b8c\u6210,\u56fd\u5bb6\u53d1\u5c55\u7a7a\u524d,\u767e\u59d3\u5b89\u5c45\u4e50\u4e1a"},
            {"\u90e8\u4e0b\u91ce\u5fc3\u52c3\u52c3,\u53db\u53d8,\u53cd\u4e71\u4e8b\u4ef6\u5c42\u51fa\u4e0d\u7a77,\u56fd\u5bb6\u9a6c\u4e0a\u5c06\u88ab\u98a0\u8986",
            "\u5c5e\u4e0b\u4eba\u5fc3\u6d6e\u52a8,\u6d41\u8a00\u56db\u8d77,\u67d0\u4e9b\u6b66\u5c06\u7684\u53db\u4e71\u4f3c\u4e4e\u5df2\u5728\u773c\u524d",
            "\u5927\u591a\u6b66\u5c06\u5fe0\u4e8e\u541b\u4e3b,\u4f46\u5978\u81e3\u5f53\u9053,\u53db\u53d8\u7684\u79cd\u5b50\u4ecd\u8fdc\u672a\u6d88\u5931",
            "\u541b\u4e3b\u8d4f\u7f5a\u5206\u660e,\u6069\u5a01\u5e76\u65bd,\u4e0b\u5c5e\u6b66\u5c06\u5bf9\u56fd\u5bb6\u8f83\u4e3a\u5fe0\u8bda",
            "\u541b\u4e3b\u5584\u4e8e\u5fa1\u4eba\u4e4b\u9053, \u6b66\u5c06\u4eec\u5bf9\u541b\u4e3b, \u56fd\u5bb6\u5fe0\u5fc3\u803f\u803f",
            "\u4ee5\u6069\u4e49\u8457\u79f0\u7684\u65b0\u541b\u4e3b,\u5f97\u5230\u4e86\u5c5e\u4e0b\u8a93\u6b7b\u6548\u5fe0,\u5404\u6b66\u5c06\u7edd\u65e0\u4e8c\u5fc3",
            "\u7ecf\u8fc7\u591a\u5e74\u7684\u540c\u751f\u5171\u6b7b,\u81e3\u50da\u4eec\u7528\u9c9c\u8840\u6765\u53d1\u8a93,\u5b50\u5b50\u5b59\u5b59\u8a93\u6b7b\u6548\u5fe0\u541b\u4e3b"},
            {"\u65b0\u56fd\u5bb6\u7684\u6240\u4f5c\u6240\u4e3a,\u767e\u59d3\u6df1\u6076\u75db\u75be,\u5404\u5730\u70fd\u70df\u56db\u8d77,\u8d77\u4e49\u904d\u5730,\u65e0\u6cd5\u63a7\u5236",
            "\u65b0\u56fd\u5bb6\u5e76\u6ca1\u6709\u5b9e\u65bd\u4ec1\u653f,\u767e\u59d3\u5bf9\u65b0\u56fd\u5bb6\u975e\u5e38\u4e0d\u6ee1, \u8d77\u4e49\u7684\u79cd\u5b50\u56db\u5904\u840c\u53d1",
            "\u65b0\u56fd\u5bb6\u7684\u4ec1\u653f\u601d\u60f3\u9010\u6e10\u4f20\u64ad,\u9010\u6e10\u4f7f\u5f97\u767e\u59d3\u5bf9\u65b0\u7684\u56fd\u5bb6\u57fa\u672c\u4e0a\u8ba4\u53ef\u4e86",
            "\u541b\u4e3b\u4e00\u5411\u4ee5\u4ec1\u653f\u800c\u95fb\u540d,\u56fd\u5bb6\u5efa\u7acb\u4ee5\u6765,\u5f97\u5230\u4e86\u5404\u5730\u767e\u59d3\u7684\u652f\u6301\u548c\u6b22\u8fce",
            "\u541b\u4e3b\u8d24\u540d\u8fdc\u64ad,\u7ba1\u7406\u56fd\u5bb6\u653f\u7b56\u5f97\u5f53,\u65bd\u4ee5\u767e\u59d3\u7684\u4ec1\u653f\u6df1\u5165\u4eba\u5fc3",
            "\u5168\u56fd\u767e\u59d3\u575a\u51b3\u62e5\u62a4\u65b0\u7684\u56fd\u5bb6,\u541b\u4e3b\u5df2\u6210\u4e3a\u5927\u4f17\u7684\u5076\u50cf,\u548c\u7cbe\u795e\u7825\u67f1"},
            {"\u591a\u5e74\u6218\u4e89\u9020\u6210\u56fd\u5bb6\u5175\u7532\u6781\u5ea6\u4e0d\u8db3,\u8fdc\u8fdc\u65e0\u6cd5\u62b5\u5fa1\u5916\u654c\u4fb5\u7565,\u968f\u65f6\u6709\u706d\u56fd\u5371\u9669",
            "\u6218\u540e\u5175\u7532\u4ecd\u7136\u4e0d\u8db3,\u65e0\u6cd5\u62b5\u5fa1\u5308\u5974\u7b49\u5916\u654c\u7684\u5927\u89c4\u6a21\u8fdb\u653b,\u56fd\u5bb6\u5c8c\u5c8c\u53ef\u5371",
            "\u5308\u5974,\u5916\u65cf\u864e\u89c6\u803d\u803d,\u5168\u90e8\u5175\u4e01\u5df2\u6d3e\u5f80\u524d\u7ebf,\u4e0e\u5f3a\u5927\u7684\u654c\u4eba\u8fbe\u6210\u5fae\u5f31\u7684\u519b\u4e8b\u5e73\u8861",
            "\u5728\u6218\u4e89\u79ef\u7d2f\u4e86\u8db3\u591f\u519b\u4e8b\u7ecf\u9a8c,\u56fd\u5bb6\u519b\u4e8b\u5b9e\u529b\u7a33\u5b9a,\u5728\u968f\u540e\u7684\u6218\u4e89\u4e2d\u6570\u6b21\u6218\u8d25\u5916\u4fb5\u7565\u8005",
            "\u6b66\u5668,\u9635\u6cd5\u7684\u66f4\u65b0,\u5c06\u9886\u7684\u57f9\u517b,\u4f7f\u5f97\u519b\u4e8b\u5b9e\u529b\u5f3a\u5927,\u5f81\u670d\u4e86\u8bb8\u591a\u5468\u56f4\u7684\u5c0f\u56fd\u5bb6",
            "\u519b\u4e8b\u5b9e\u529b\u7a7a\u524d,\u5bf9\u5468\u8fb9\u56fd\u5bb6\u5f62\u6210\u4e86\u5f3a\u5927\u7684\u9707\u6151\u4f5c\u7528.\u5404\u56fd\u7eb7\u7eb7\u9063\u4f7f\u8fdb\u8d21,\u6216\u4ece\u5c5e.\u5f3a\u5927\u7684\u5e1d\u56fd\u5df2\u7ecf\u4ea7\u751f"}};

    public short[] customPortraits;

    public byte[] saveBuffer;

    public byte[] loadedSave;

    public String saveTitle;

    public String storedUserName;

    public String storedPassword;

    // Linearly maps value from [low, high] onto [outLow, outHigh].
    private static int scaleInRange(int value, int low, int high, int outLow, int outHigh) {
        // Integer division floors, so value == high still lands at outHigh or below. For example,
        // 950 in [900, 998] onto [85, 90] gives (50 * 6) / 99 + 85 = 88. Values outside [low,
        // high] are not clamped.
        return (value - low) * (outHigh - outLow + 1) / (high - low + 1) + outLow;
    }

    private static int spanShare(int value, int low, int high) {
        // Scales the raw value, not its offset from low, by 1000 over the span width. For example,
        // 150 over [100, 199] gives 1500, and 50 over [0, 99] gives 500.
        return value * 1000 / (high - low + 1);
    }

    // Keeps the lowest score seen; below 1000, ties are broken by the smaller index.
    private void trackBest(int score, int index, byte rank) {
        // A candidate registers only when it is strictly below bestScore, which starts at the
        // largest cap (2000) with rank 9, so a cap of 2000 leaves rank 9 in place.
        if (score < bestScore) {
            bestScore = score;
            // A winning candidate of 1000 or more sets rank 8 and leaves bestIndex unchanged. Ties
            // at that level change nothing, because the tie rule below applies only under 1000.
            if (score >= 1000) { this.rank = 8; }
            else { this.rank = rank; bestIndex = index; }
        } else if (score < 1000 && score == bestScore && index < bestIndex) {
            // On an equal score, the smaller index wins, so the first-seen candidate is kept
            // unless a later one has a lower index.
            this.rank = rank; bestIndex = index;
        }
    }

    // ==================== 等级判定 ====================

    private void applyBonus(int value, int index) {
        // Tiers are tested from the top down, and each value takes the first threshold it meets.
        // The tier number, 0 to 6, goes into narrativeTiers[index], so narrativeTiers needs room for
        // at least indices 0 to 3. Only the tiers below 500 carry a nonzero rem.
        int cap, bonus, rem;
        if (value >= 999) { cap = 2000; bonus = 100; rem = 0; narrativeTiers[index] = 6; }
        else if (value >= 900) { cap = 2000; bonus = scaleInRange(value, 900, 998, 85, 90); rem = 0; narrativeTiers[index] = 5; }
        else if (value >= 700) { cap = 1000; bonus = scaleInRange(value, 700, 899, 80, 84); rem = 0; narrativeTiers[index] = 4; }
        else if (value >= 500) { cap = 1000; bonus = scaleInRange(value, 500, 699, 60, 79); rem = 0; narrativeTiers[index] = 3; }
        else if (value >= 200) { cap = 750; bonus = scaleInRange(value, 200, 499, 30, 59); rem = spanShare(value, 200, 499); narrativeTiers[index] = 2; }
        else if (value >= 100) { cap = 500; bonus = scaleInRange(value, 100, 199, 1, 29); rem = spanShare(value, 100, 199); narrativeTiers[index] = 1; }
        else { cap = 250; bonus = 0; rem = spanShare(value, 0, 99); narrativeTiers[index] = 0; }
        // score accumulates across the scoring methods, and each call adds its bonus to the
        // running total.
        score += bonus;
        // Every average scored here is offered as a candidate ranked by its index. The cap ranges
        // from 250 to 2000, and the rem index comes from spanShare.
        trackBest(cap, rem, (byte) index);
    }

    /** agriculture 平均值评分 —> narrativeTiers[0] */
    public final void scoreAgriculture() {
        int sum = 0;
        // Reads entries 1 through 36 and skips index 0, so the array needs at least 37 entries.
        // The average truncates toward zero, for example 3599 / 36 = 99.
        for (byte i = 1; i < 37; i++) { sum += agriculture[i]; }
        applyBonus(sum / 36, 0);
    }

    /** commerce 平均值评分 —> narrativeTiers[1] */
    public final void scoreCommerce() {
        int sum = 0;
        // Same layout as agriculture: entries 1 to 36 are averaged and index 0 is ignored.
        for (byte i = 1; i < 37; i++) { sum += commerce[i]; }
        applyBonus(sum / 36, 1);
    }

    /** disasterPrevention 平均值评分 —> narrativeTiers[2] */
    public final void scoreDisasterPrevention() {
        int range, sum = 0, rem;
        // disasterPrevention holds signed bytes, so entries above 127 read as negative and the average can
        // never exceed 127.
        for (byte i = 1; i < 37; i++) { sum += disasterPrevention[i]; }
        int avg = sum / 36;
        // This scale tops out at tier 4 with a flat bonus of 30. For example, an average of 80
        // adds (10 * 5) / 20 + 5 = 7. An average below 50 adds nothing to score.
        if (avg >= 99) { range = 2000; rem = 0; narrativeTiers[2] = 4; score += 30; }
        else if (avg >= 90) { range = 1000; rem = 0; narrativeTiers[2] = 3; score += scaleInRange(avg, 90, 98, 10, 20); }
        else if (avg >= 70) { range = 1000; rem = 0; narrativeTiers[2] = 2; score += scaleInRange(avg, 70, 89, 5, 9); }
        else if (avg >= 50) { range = 667; rem = spanShare(avg, 50, 69); narrativeTiers[2] = 1; score += scaleInRange(avg, 50, 69, 1, 4); }
        else { range = 333; rem = spanShare(avg, 0, 49); narrativeTiers[2] = 0; }
        // Offered with rank 2. The caps here are 333, 667, 1000 or 2000.
        trackBest(range, rem, (byte) 2);
    }

    /** population 平均值评分 —> narrativeTiers[3] */
    public final void scorePopulation() {
        int avg, range, rem;
        int sum = 0;
        // The int sum stays in range only while each entry is below about 59.6 million
        // (Integer.MAX_VALUE / 36).
        for (byte i = 1; i < 37; i++) { sum += population[i]; }
        avg = sum / 36;
        // Thresholds are in raw population units. For example, an average of 150000 adds (50000 *
        // 20) / 100000 + 50 = 60. Products stay within int, since the largest is (489999 * 11) in
        // the 500000 tier. An average below 50000 adds nothing.
        if (avg >= 990000) { range = 2000; rem = 0; narrativeTiers[3] = 5; score += 100; }
        else if (avg >= 500000) { range = 2000; rem = 0; narrativeTiers[3] = 4; score += scaleInRange(avg, 500000, 989999, 80, 90); }
        else if (avg >= 200000) { range = 1000; rem = 0; narrativeTiers[3] = 3; score += scaleInRange(avg, 200000, 499999, 70, 79); }
        else if (avg >= 100000) { range = 1000; rem = 0; narrativeTiers[3] = 2; score += scaleInRange(avg, 100000, 199999, 50, 69); }
        else if (avg >= 50000) { range = 667; rem = spanShare(avg, 50000, 99999); narrativeTiers[3] = 1; score += scaleInRange(avg, 50000, 99999, 1, 49); }
        else { range = 333; rem = spanShare(avg, 0, 49999); narrativeTiers[3] = 0; }
        // Offered with rank 3. This uses the same caps as the disasterPrevention scale.
        trackBest(range, rem, (byte) 3);
    }

    public byte[] cityIds;

    public String[] cityLabels;

    public short[] cityOwners;

    public short[] governors;

    public byte[] publicOrder;

    public short[] gold;

    public byte[] generalCount;

    public short[][] cityGenerals;

    public byte[] generalLevels;

    public short[] soldiers;

    public byte[] force;

    public byte[] intelligence;

    public byte[] loyalty;

    public short[] experience;

    public byte[] weapons;

    public byte[] mounts;

    /**
     * Percentages indexed by weapons or mounts in refreshStats.
     */
    private byte[] bonusPercents = {5, 7, 12, 18, 25, 50, 50, 50, 6, 10, 15, 20, 24, 26, 45, 50, 8, 10, 12, 20, 25, 30, 50, 50, 5,
            8, 10, 15, 20, 25, 50, 60};

    public short actingGeneral;

    public short targetGeneral;

    public int battleType;

    public byte homeUnits;

    public byte awayUnits;

    /**
     * Seven rows of sixteen cells, indexed as board[y][x].
     */
    public byte[][] board = {new byte[16], new byte[16], new byte[16], new byte[16], new byte[16], new byte[16],
            new byte[16]};

    public byte[][] unitCol;

    public byte[][] unitRow;

    public byte[][] unitKind;

    public short[][] unitAttack;

    public short[][] unitDefense;

    public byte[][] unitFacing;

    public byte[][] unitStrength;

    public boolean[][] unitHitFlash;

    public boolean[][] alive;

    /**
     * Averages publicOrder over groups 1 to 36. The result sets export level 5, adds to score and
     * feeds trackBest.
     */
    public final void scorePublicOrder() {
        int total = 0;
        byte group;
        for (group = 1; group < 37; ++group) {
            total += this.publicOrder[group];
        }

        int average = total / 36;
        int level = average >= 99 ? 5 : (average >= 90 ? 4 : (average >= 80 ? 3 : (average >= 60 ? 2 : (average >= 30 ? 1 : 0))));
        this.narrativeTiers[5] = ((byte) level);
        int limit = average >= 99 ? 2000 : (average >= 90 ? 2000 : (average >= 80 ? 1000 : (average >= 60 ? 1000 : (average >= 30 ? 667 : 333))));
        int extra = average >= 60 ? 0 : (average >= 30 ? BattleThread.spanShare(average, 30, 59) : BattleThread.spanShare(average, 0, 29));
        this.score += (average >= 99 ? 70 : (average >= 90 ? BattleThread.scaleInRange(average, 90, 98, 40, 60) : (average >= 80 ? BattleThread.scaleInRange(average, 80, 89, 30, 39) : (average >= 60 ? BattleThread.scaleInRange(average, 60, 79, 10, 29) : (average >= 30 ? BattleThread.scaleInRange(average, 30, 59, 1, 9) : 0)))));
        this.trackBest(limit, extra, ((byte) 5));
    }

    public final void scoreSoldiers() {
        int total = 0;
        byte group;
        for (group = 1; group < 37; ++group) {
            byte member;
            for (member = 1; member < this.generalCount[group]; ++member) {
                total += this.soldiers[this.cityGenerals[group][member]];
            }
        }

        // The divisor is fixed at 222, whatever the number of members summed.
        int average = total / 222;
        int level = average >= 1000 ? 5 : (average >= 900 ? 4 : (average >= 800 ? 3 : (average >= 700 ? 2 : (average >= 500 ? 1 : 0))));
        this.narrativeTiers[6] = ((byte) level);
        int limit = average >= 1000 ? 2000 : (average >= 900 ? 2000 : (average >= 800 ? 1000 : (average >= 700 ? 1000 : (average >= 500 ? 667 : 333))));
        int extra = average >= 700 ? 0 : (average >= 500 ? BattleThread.spanShare(average, 500, 699) : BattleThread.spanShare(average, 0, 499));
        this.score += (average >= 1000 ? 100 : (average >= 900 ? BattleThread.scaleInRange(average, 900, 999, 60, 80) : (average >= 800 ? BattleThread.scaleInRange(average, 800, 899, 50, 59) : (average >= 700 ? BattleThread.scaleInRange(average, 700, 799, 20, 49) : (average >= 500 ? BattleThread.scaleInRange(average, 500, 699, 1, 19) : 0)))));
        this.trackBest(limit, extra, ((byte) 6));
    }

    public final void scoreLoyalty() {
        // The sum starts at -100 and covers groups 1 to 35 only, and the divisor is fixed at 221.
        int total = -100;
        byte group;
        for (group = 1; group < 36; ++group) {
            byte member;
            for (member = 1; member < this.generalCount[group]; ++member) {
                total += this.loyalty[this.cityGenerals[group][member]];
            }
        }

        int average = total / 221;
        int level = average >= 99 ? 6 : (average >= 95 ? 5 : (average >= 90 ? 4 : (average >= 80 ? 3 : (average >= 60 ? 2 : (average >= 36 ? 1 : 0)))));
        this.narrativeTiers[4] = ((byte) level);
        int limit = average >= 99 ? 2000 : (average >= 95 ? 2000 : (average >= 90 ? 1000 : (average >= 80 ? 1000 : (average >= 60 ? 750 : (average >= 36 ? 500 : 250)))));
        int extra = average >= 80 ? 0 : (average >= 60 ? BattleThread.spanShare(average, 60, 79) : (average >= 36 ? BattleThread.spanShare(average, 36, 59) : BattleThread.spanShare(average, 0, 35)));
        this.score += (average >= 99 ? 100 : (average >= 95 ? BattleThread.scaleInRange(average, 95, 98, 50, 70) : (average >= 90 ? BattleThread.scaleInRange(average, 90, 94, 30, 49) : (average >= 80 ? BattleThread.scaleInRange(average, 80, 899, 29, 29) : (average >= 60 ? BattleThread.scaleInRange(average, 60, 79, 10, 19) : (average >= 36 ? BattleThread.scaleInRange(average, 36, 59, 1, 9) : 0))))));
        this.trackBest(limit, extra, ((byte) 4));
    }

    public final void scoreExperience() {
        int total = 0;
        byte group;
        for (group = 1; group < 36; ++group) {
            byte member;
            for (member = 1; member < this.generalCount[group]; ++member) {
                total += this.experience[this.cityGenerals[group][member]];
            }
        }

        int average = total / 222;
        this.score += (average >= 30000 ? 100 : (average >= 20000 ? BattleThread.scaleInRange(average, 20000, 29999, 50, 70) : (average >= 15000 ? BattleThread.scaleInRange(average, 15000, 19999, 30, 49) : (average >= 10000 ? BattleThread.scaleInRange(average, 10000, 14999, 29, 29) : (average >= 7000 ? BattleThread.scaleInRange(average, 7000, 9999, 1, 19) : 0)))));
        // Rank 9 is kept only with an average of 20000 or more. Below that it falls to 8 and
        // bestScore is set to 1000.
        if (this.rank == 9) {
            if (average < 20000) {
                this.rank = 8;
                this.bestScore = 1000;
            }
        }
    }

    public final void scoreIntelligence() {
        int counted = 222;
        int total = 0;
        byte group;
        for (group = 1; group < 36; ++group) {
            byte member;
            for (member = 1; member < this.generalCount[group]; ++member) {
                byte frame = this.intelligence[this.cityGenerals[group][member]];
                if (frame < 90) {
                    total += frame;
                }
                else {
                    // values of 90 and above are left out of the average
                    --counted;
                }
            }
        }

        // counted drops once for each excluded frame, so it must stay above zero or the division
        // throws ArithmeticException.
        int average = total / counted;
        this.score += (average >= 89 ? 100 : (average == 88 ? 80 : (average == 87 ? 60 : (average >= 86 ? 50 : (average >= 80 ? BattleThread.scaleInRange(average, 80, 84, 20, 40) : (average >= 70 ? BattleThread.scaleInRange(average, 70, 79, 1, 19) : 0))))));
        // Same demotion as in scoreExperience, with a threshold of 80.
        if(this.rank == 9) {
            if(average < 80) {
                this.rank = 8;
                this.bestScore = 1000;
            }
        }
    }

    public final void scoreTreasures() {
        int points = 0;
        int typeCount = 0;
        byte group;
        byte member;
        for (group = 1; group < 36; ++group) {
            for (member = 1; member < this.generalCount[group]; ++member) {
                switch (this.weapons[this.cityGenerals[group][member]]) {
                    case 5:
                    case 6:
                    case 7:
                        points += 100;
                        break;
                    case 14:
                        ++typeCount;

                        // only the first three of this type count
                        if (typeCount <= 3) {
                            points += 100;
                        }

                        break;
                    case 15:
                    case 23:
                        points += 45;
                        break;
                    case 22:
                        points += 55;
                        break;
                    default:
                        break;
                }

                switch (this.mounts[this.cityGenerals[group][member]]) {
                    case 30:
                        points += 55;
                        break;
                    case 31:
                        points += 100;
                        break;
                    default:
                        break;
                }
            }
        }

        // Adds one eighth of the points. Example: 800 points add 100.
        this.score += (points * 100 / 800);
    }

    // Largest root from 15 down whose square does not exceed the value.
    public static byte cappedSqrt(short value) {
        // Example: 50 gives 7, any value of 225 or more gives 15, and values below 1 give 0.
        byte root;
        for (root = 15; root > 0; --root) {
            if (root * root <= value) {
                return root;
            }
        }

        return 0;
    }

    /**
     * Maps 0 to 5 onto 3, 5, 7, 8, 10 and 12. Every other input gives 100.
     */
    public static byte skillCardCost(byte cardIndex) {
        switch (cardIndex) {
            case 0: {
                return 3;
            }
            case 1: {
                return 5;
            }
            case 2: {
                return 7;
            }
            case 3: {
                return 8;
            }
            case 4: {
                return 10;
            }
            case 5: {
                return 12;
            }
            default: {
                return 100;
            }
        }
    }

    /**
     * Sets bit 0x80 for an enemy and 0x40 for a player. Both bits can be set on one cell. x must
     * be in 0 to 15 and y in 0 to 6.
     */
    public final void markOccupied(byte x, byte y, boolean isEnemy) {
        if (isEnemy) {
            this.board[y][x] |= 0x80;
            return;
        }

        this.board[y][x] |= 0x40;
    }

    /**
     * Fills slots start to end-1 of one side with the given type and returns the part of total not
     * yet handed out, so calls can be chained to continue the same split.
     */
    private int assignRange(boolean isPlayer, byte start, byte end, int total, byte type) {
        byte slot;
        if (isPlayer) {
            for (slot = start; slot < end; ++slot) {
                this.unitFacing[0][slot] = 3;
                this.unitKind[0][slot] = type;
                // Each slot takes the remaining total divided by the number of slots still to
                // fill, so the last slot absorbs the remainder. Example: homeUnits 5, slots 1 to
                // 4, total 10 gives 2, 2, 3, 3. The byte cast wraps any share above 127.
                this.unitStrength[0][slot] = ((byte) (total / (this.homeUnits - slot)));
                total -= this.unitStrength[0][slot];
                // unitKind must be set before this call, because refreshStats picks the rate
                // from it.
                this.refreshStats(true, slot);
                this.alive[0][slot] = true;
            }
        }
        else {
            for (slot = start; slot < end; ++slot) {
                this.unitFacing[1][slot] = 2;
                this.unitKind[1][slot] = type;
                this.unitStrength[1][slot] = ((byte) (total / (this.awayUnits - slot)));
                total -= this.unitStrength[1][slot];
                this.refreshStats(false, slot);
                this.alive[1][slot] = true;
            }
        }

        return total;
    }

    /**
     * Slots 1 to threshold1-1 get type 1, threshold1 to threshold2-1 get type 2, and the rest get
     * type 3. A total above 11 at or past threshold2 assigns nothing.
     */
    private void assignBands(byte total, int capacity, boolean isPlayer, byte threshold1, byte threshold2) {
        if (total < threshold1) {
            this.assignRange(isPlayer, ((byte) 1), total, capacity, ((byte) 1));
            return;
        }

        if (total < threshold2) {
            // The inner call runs first; its leftover capacity becomes the total for the next
            // band.
            this.assignRange(isPlayer, threshold1, total, this.assignRange(isPlayer, ((byte) 1), threshold1, capacity, ((byte) 1)), ((byte) 2));
            return;
        }

        if (total <= 11) {
            this.assignRange(isPlayer, threshold2, total, this.assignRange(isPlayer, threshold1, threshold2, this.assignRange(isPlayer, ((byte) 1), threshold1, capacity, ((byte) 1)), ((byte) 2)), ((byte) 3));
        }
    }

    public final void assignTroopTypes(boolean isPlayer) {
        short capacity = isPlayer ? this.soldiers[this.actingGeneral] : this.soldiers[this.targetGeneral];
        byte total = isPlayer ? this.homeUnits : this.awayUnits;
        short unit = isPlayer ? this.actingGeneral : this.targetGeneral;
        // Terrain outside 1 to 8 assigns no slots.
        switch (this.generalLevels[unit]) {
            case 1: {
                this.assignBands(total, capacity, isPlayer, ((byte) 3), ((byte) 6));
                break;
            }
            case 2: {
                this.assignBands(total, capacity, isPlayer, ((byte) 3), ((byte) 7));
                break;
            }
            case 3: {
                this.assignBands(total, capacity, isPlayer, ((byte) 4), ((byte) 7));
                break;
            }
            case 4: {
                this.assignBands(total, capacity, isPlayer, ((byte) 5), ((byte) 8));
                break;
            }
            case 5: {
                this.assignBands(total, capacity, isPlayer, ((byte) 6), ((byte) 9));
                break;
            }
            case 6: {
                this.assignBands(total, capacity, isPlayer, ((byte) 6), ((byte) 10));
                break;
            }
            case 7: {
                this.assignBands(total, capacity, isPlayer, ((byte) 7), ((byte) 10));
                break;
            }
            case 8: {
                this.assignBands(total, capacity, isPlayer, ((byte) 7), ((byte) 12));
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Has a side effect: type 1 slots are converted to type 2, so the count is of all slots now
     * holding type 2.
     */
    public final byte countDrawn(boolean isPlayer) {
        byte count = 0;
        byte slot;
        if (isPlayer) {
            for (slot = 1; slot < this.homeUnits; ++slot) {
                if (this.unitKind[0][slot] == 1) {
                    this.unitKind[0][slot] = 2;
                }

                if (this.unitKind[0][slot] == 1 || this.unitKind[0][slot] == 2) {
                    ++count;
                }
            }
        }
        else {
            for (slot = 1; slot < this.awayUnits; ++slot) {
                if (this.unitKind[1][slot] == 1) {
                    this.unitKind[1][slot] = 2;
                }

                if (this.unitKind[1][slot] == 1 || this.unitKind[1][slot] == 2) {
                    ++count;
                }
            }
        }

        return count;
    }

    private void placeRowsAlongEdge(boolean isPlayer, byte count) {
        byte slot;
        if (isPlayer) {
            for (slot = 1; slot <= count; ++slot) {
                // unitCol holds the column and unitRow the row, matching markOccupied(x, y).
                // Slots alternate between rows 0 and 6, starting at column 8 for the player and 7
                // for the enemy and moving one column back every two slots.
                this.unitCol[0][slot] = ((byte) (8 - (slot - 1) / 2));
                this.unitRow[0][slot] = ((byte) ((slot - 1) % 2 * 6));
                this.markOccupied(this.unitCol[0][slot], this.unitRow[0][slot], false);
            }
            return;
        }

        for (slot = 1; slot <= count; ++slot) {
            this.unitCol[1][slot] = ((byte) (7 + (slot - 1) / 2));
            this.unitRow[1][slot] = ((byte) ((slot - 1) % 2 * 6));
            this.markOccupied(this.unitCol[1][slot], this.unitRow[1][slot], true);
        }
    }

    private void placeRowsFromEnd(boolean isPlayer, byte count) {
        byte offset;
        if (isPlayer) {
            for (offset = 1; offset <= count; ++offset) {
                // The last slots go in column 2 (player) or 13 (enemy), at rows 1, 2, 3 and so on.
                // count must stay at 6 or below to remain on the 7-row board.
                this.unitCol[0][this.homeUnits - offset] = 2;
                this.unitRow[0][this.homeUnits - offset] = offset;
                this.markOccupied(this.unitCol[0][this.homeUnits - offset], this.unitRow[0][this.homeUnits - offset], false);
            }
            return;
        }

        for (offset = 1; offset <= count; ++offset) {
            this.unitCol[1][this.awayUnits - offset] = 13;
            this.unitRow[1][this.awayUnits - offset] = offset;
            this.markOccupied(this.unitCol[1][this.awayUnits - offset], this.unitRow[1][this.awayUnits - offset], true);
        }
    }

    /**
     * Together the two calls fill slots 1 to units-1 exactly once. Example: units 10, terrain 4
     * puts slots 1 to 4 along the edge and slots 9 down to 5 at the end column.
     */
    public final void placeAlongSide(boolean isPlayer, byte terrain) {
        byte units = isPlayer ? this.homeUnits : this.awayUnits;
        if (terrain > 6) {
            this.placeRowsAlongEdge(isPlayer, ((byte) 6));
            this.placeRowsFromEnd(isPlayer, ((byte) (units - 7)));
        }
        else {
            this.placeRowsAlongEdge(isPlayer, terrain);
            this.placeRowsFromEnd(isPlayer, ((byte) (units - terrain - 1)));
        }
    }

    /**
     * Lays out player slots 1 to count-1 in one of four shapes. Any other pattern places nothing.
     */
    public final void layoutPlayerFormation(byte count, byte pattern) {
        switch (pattern) {
            case 0: {
                byte slot = 1;
                while (slot < count) {
                    // Groups of three slots fill columns 4, 3 and 2, at rows 6-4, 4-2 and 2-0.
                    // Slots past the ninth all land at column 2, row 6.
                    byte band = ((byte) ((slot - 1) / 3));
                    byte position = ((byte) ((slot - 1) % 3));
                    int row = 1;
                    byte column = 6;
                    if (band == 0) {
                        row = 3;
                        column = ((byte) (6 - position));
                    } else if (band == 1) {
                        row = 2;
                        column = ((byte) (4 - position));
                    } else if (band == 2) {
                        row = 1;
                        column = ((byte) (2 - position));
                    }

                    this.unitCol[0][slot] = ((byte) (row + 1));
                    this.unitRow[0][slot] = column;
                    this.markOccupied(this.unitCol[0][slot], this.unitRow[0][slot], false);
                    ++slot;
                }

                break;
            }
            case 1: {
                byte slot = 1;
                while (slot < count) {
                    byte row = ((byte) (3 - (slot - 1) / 4));
                    // Odd slots count down from row 6 and even slots count up from row 0. The
                    // column drops by one every four slots, starting at 4.
                    byte column = slot % 2 == 1 ? ((byte) (6 - (slot + 1) / 4)) : ((byte) (slot / 4));
                    this.unitCol[0][slot] = ((byte) (row + 1));
                    this.unitRow[0][slot] = column;
                    this.markOccupied(this.unitCol[0][slot], this.unitRow[0][slot], false);
                    ++slot;
                }

                break;
            }
            case 2: {
                byte slot = 1;
                while (slot < count) {
                    int offset;
                    byte index;
                    if (slot > 7) {
                        index = ((byte) (slot - 7));
                        offset = -2;
                    }
                    else {
                        index = slot;
                        offset = 0;
                    }

                    // Wedge shape. Slot 1 goes to column 5, row 3, and slots 2 and 3 to column 4,
                    // rows 4 and 2. From slot 8 the wedge restarts two columns back.
                    byte row = ((byte) (offset + (byte) (4 - index / 2)));
                    byte column = index % 2 == 1 ? ((byte) (3 - index / 2)) : ((byte) (3 + index / 2));
                    this.unitCol[0][slot] = ((byte) (row + 1));
                    this.unitRow[0][slot] = column;
                    this.markOccupied(this.unitCol[0][slot], this.unitRow[0][slot], false);
                    ++slot;
                }

                break;
            }
            case 3: {
                byte slot = 1;
                while (slot < count) {
                    byte index;
                    int row;
                    if (slot > 5) {
                        index = ((byte) (slot - 5));
                        row = -2;
                    }
                    else {
                        index = slot;
                        row = 0;
                    }

                    int shift = 0;
                    if (index > 3) {
                        index = ((byte) (index - 3));
                        --row;
                        shift = -1;
                    }

                    row += 4;
                    // Groups of three use rows 3, 5 and 1, shifted up one row for indices 4 and
                    // above. Slots after the fifth start again two columns back.
                    byte column = index == 1 ? ((byte) (shift + 3)) : (index == 2 ? ((byte) (shift + 5)) : ((byte) (shift + 1)));
                    this.unitCol[0][slot] = ((byte) (row + 1));
                    this.unitRow[0][slot] = column;
                    this.markOccupied(this.unitCol[0][slot], this.unitRow[0][slot], false);
                    ++slot;
                }

                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Mirror of layoutPlayerFormation for side 1. Each enemy column is 15 minus the player's column for
     * the same slot, and the row index is unchanged. Example: pattern 0, slot 1 puts the player at
     * column 4 and the enemy at column 11.
     */
    public final void layoutEnemyFormation(byte count, byte pattern) {
        switch (pattern) {
            case 0: {
                byte slot = 1;
                while (slot < count) {
                    byte band = ((byte) ((slot - 1) / 3));
                    byte position = ((byte) ((slot - 1) % 3));
                    int row = 14;
                    byte column = 6;
                    if (band == 0) {
                        row = 12;
                        column = ((byte) (6 - position));
                    }
                    else if (band == 1) {
                        row = 13;
                        column = ((byte) (4 - position));
                    }
                    else if (band == 2) {
                        row = 14;
                        column = ((byte) (2 - position));
                    }

                    this.unitCol[1][slot] = ((byte) (row - 1));
                    this.unitRow[1][slot] = column;
                    this.markOccupied(this.unitCol[1][slot], this.unitRow[1][slot], true);
                    ++slot;
                }

                break;
            }
            case 1: {
                byte slot = 1;
                while (slot < count) {
                    byte row = ((byte) (12 + (slot - 1) / 4));
                    byte column = slot % 2 == 1 ? ((byte) (6 - (slot + 1) / 4)) : ((byte) (slot / 4));
                    this.unitCol[1][slot] = ((byte) (row - 1));
                    this.unitRow[1][slot] = column;
                    this.markOccupied(this.unitCol[1][slot], this.unitRow[1][slot], true);
                    ++slot;
                }

                break;
            }
            case 2: {
                byte slot = 1;
                while (slot < count) {
                    int offset;
                    byte index;
                    if (slot > 7) {
                        index = ((byte) (slot - 7));
                        offset = 2;
                    }
                    else {
                        index = slot;
                        offset = 0;
                    }

                    byte row = ((byte) (offset + (byte) (11 + index / 2)));
                    byte column = index % 2 == 1 ? ((byte) (3 - index / 2)) : ((byte) (3 + index / 2));
                    this.unitCol[1][slot] = ((byte) (row - 1));
                    this.unitRow[1][slot] = column;
                    this.markOccupied(this.unitCol[1][slot], this.unitRow[1][slot], true);
                    ++slot;
                }

                break;
            }
            case 3: {
                byte slot = 1;
                while (slot < count) {
                    byte index;
                    int row;
                    if (slot > 5) {
                        index = ((byte) (slot - 5));
                        row = 2;
                    }
                    else {
                        index = slot;
                        row = 0;
                    }

                    int shift = 0;
                    if (index > 3) {
                        index = ((byte) (index - 3));
                        ++row;
                        shift = -1;
                    }

                    row = ((byte) (row + 11));
                    byte column = index == 1 ? ((byte) (shift + 3)) : (index == 2 ? ((byte) (shift + 5)) : ((byte) (shift + 1)));
                    this.unitCol[1][slot] = ((byte) (row - 1));
                    this.unitRow[1][slot] = column;
                    this.markOccupied(this.unitCol[1][slot], this.unitRow[1][slot], true);
                    ++slot;
                }

                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Recomputes one slot's rate and bonus from the side's acting unit. weapons and mounts index
     * bonusPercents, so they must lie in 0 to 31.
     */
    public final void refreshStats(boolean isPlayer, byte slot) {
        int side;
        short unit;
        if (isPlayer) {
            side = 0;
            unit = this.actingGeneral;
        }
        else {
            side = 1;
            unit = this.targetGeneral;
        }

        this.unitHitFlash[side][slot] = false;
        this.alive[side][slot] = true;
        if (this.unitKind[side][slot] == 0) {
            // Example: force 50 and 12 percent give 50 + 6 = 56. Types 2 and 3 give 50 * 3
            // / 5 = 30. Any other type keeps the previous rate.
            this.unitAttack[side][slot] = ((short) (this.force[unit] + this.force[unit] * this.bonusPercents[this.weapons[unit]] / 100));
        } else if (this.unitKind[side][slot] == 1) {
            this.unitAttack[side][slot] = ((short) this.force[unit]);
        } else if (this.unitKind[side][slot] == 2 || this.unitKind[side][slot] == 3) {
            this.unitAttack[side][slot] = ((short) (this.force[unit] * 3 / 5));
        }

        // A rate is never left at 0. Integer division can floor a small value to 0.
        if (this.unitAttack[side][slot] == 0) {
            this.unitAttack[side][slot] = 1;
        }

        // Only battle type 0 applies the color percentage. Every other type copies the rate.
        if (this.battleType == 0) {
            this.unitDefense[side][slot] = ((short) (this.force[unit] + this.force[unit] * this.bonusPercents[this.mounts[unit]] / 100));
            return;
        }

        this.unitDefense[side][slot] = this.unitAttack[side][slot];
    }

    /**
     * No bounds check is made, so the caller must keep the cell on the board. Stepping off it
     * throws ArrayIndexOutOfBoundsException. unitFacing records the step: 0 up, 1 down, 2 left, 3
     * right.
     */
    private void moveUp(byte side, byte slot) {
        // Only the occupancy bits 0x80 and 0x40 travel with the unit to the new cell.
        byte flags = ((byte) (this.board[this.unitRow[side][slot]][this.unitCol[side][slot]] & 192));
        // Masking with 50 clears both occupancy bits from the old cell before the index changes.
        this.board[this.unitRow[side][slot]][this.unitCol[side][slot]] &= 50;
        --this.unitRow[side][slot];
        this.unitFacing[side][slot] = 0;
        this.board[this.unitRow[side][slot]][this.unitCol[side][slot]] |= flags;
    }

    private void moveDown(byte side, byte slot) {
        byte flags = ((byte) (this.board[this.unitRow[side][slot]][this.unitCol[side][slot]] & 192));
        this.board[this.unitRow[side][slot]][this.unitCol[side][slot]] &= 50;
        ++this.unitRow[side][slot];
        this.unitFacing[side][slot] = 1;
        this.board[this.unitRow[side][slot]][this.unitCol[side][slot]] |= flags;
    }

    private void moveLeft(byte side, byte slot) {
        byte flags = ((byte) (this.board[this.unitRow[side][slot]][this.unitCol[side][slot]] & 192));
        this.board[this.unitRow[side][slot]][this.unitCol[side][slot]] &= 50;
        --this.unitCol[side][slot];
        this.unitFacing[side][slot] = 2;
        this.board[this.unitRow[side][slot]][this.unitCol[side][slot]] |= flags;
    }

    private void moveRight(byte side, byte slot) {
        byte flags = ((byte) (this.board[this.unitRow[side][slot]][this.unitCol[side][slot]] & 192));
        this.board[this.unitRow[side][slot]][this.unitCol[side][slot]] &= 50;
        ++this.unitCol[side][slot];
        this.unitFacing[side][slot] = 3;
        this.board[this.unitRow[side][slot]][this.unitCol[side][slot]] |= flags;
    }

	public byte[] cityCounts;

	public short[] food;
	public byte[] hiddenCount;
	public byte[] foundCount;
	public short[] cityTroops;
	public short[] reserveTroops;
	public byte[] treasures;
	public byte[] facilities;
	public byte[] shopTier;
	public byte[] battleShopTier;

	public short[][] hiddenGenerals;
	public short[][] foundGenerals;

	public short[] generalIds;
	public String[] names;
	public byte[] troopTypes;
	public byte[] maxEnergy;
	public byte[] energy;
	public byte[] healBonus;
	public byte[] agilities;
	public byte[] charisma;
	private short[] appearYear;
	private byte[] appearCity;
	public boolean[] generalMarked;
    /// City neighbour lists by city id (symmetric; from the cities' cityGrid places; 0 and 37..80 have none).
    public byte[][] adjacency = {
            {}, {4, 6}, {3, 5}, {2}, {1, 6, 8}, {2, 9, 14},
            {1, 4, 9, 11}, {15}, {4, 11, 12}, {5, 6, 13, 18}, {17, 19}, {6, 8, 13, 21},
            {8, 17, 20}, {9, 11, 21, 22}, {5, 18}, {7, 16, 23}, {15, 19, 23, 27}, {10, 12, 19, 25},
            {9, 14, 22}, {10, 16, 17, 25, 31, 32}, {12, 21, 25, 28}, {11, 13, 20, 24, 29}, {13, 18, 24, 26}, {15, 16, 27},
            {21, 22, 26, 30}, {17, 19, 20, 32, 33}, {22, 24, 34}, {16, 23, 31, 35}, {20, 29, 33}, {21, 28, 30, 36},
            {24, 29, 34, 36}, {19, 27, 32, 35}, {19, 25, 31, 33}, {25, 28, 32}, {26, 30}, {27, 31},
            {29, 30},
            {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {},
            {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {},
            {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {},
            {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}
    };
    public byte[] adjacencyCounts = {
            0, 2, 2, 1, 3, 3, 4, 1, 3, 4, 2, 4, 3, 4, 2, 3, 4, 4, 3, 6,
            4, 5, 4, 3, 4, 5, 3, 4, 3, 4, 4, 4, 4, 3, 2, 2, 2, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0
    };
	public byte allyCount;
	public byte[] allyFactions;
	private byte[] allianceMonths;

	public byte mode;
	private short[] slotRulerIds;
	private byte[] slotMonths;
	private short[] slotYears;
	private String[] slotRulerNames;
	public BattleCanvas view;
	private Random random;
	public byte phase;
	public byte playerIndex;
	public byte currentCity;
	public byte rosterCity;
	public short[] selectedGenerals;
	private byte[] factionYetToAct;
	public byte currentMonth;
	public short currentYear;
	private byte turnPass;
	private byte aiActionsTaken;
	public boolean singleSelect;
	public boolean pickCancelable;
	public boolean listCityGenerals;
	public short[] pickList;
	public byte pickListCount;
    /// How many factions the alliance list allianceChoices holds.
    public byte allianceCount;
    /// How many kind 1 and 2 troops the siege layout places, from countDrawn for placeAlongSide.
    public byte edgeTroopCount;
	public int actionCode;
	public byte[] allianceChoices;
	public byte[] candidates;
	private boolean inputArmed;
	public byte battleCity;
	public short[] playerArmy;
	public short[] aiArmy;
	public byte playerArmySize;
	public byte aiArmySize;
	public byte[][] occupancy;
	public byte mapWidth;
	public byte mapHeight;
	private boolean playerDefends;
	public byte[] playerArmyX;
	public byte[] playerArmyY;
	public byte[] aiArmyX;
	public byte[] aiArmyY;
	public byte[] playerArmyStates;
	public byte[] aiArmyStates;
	private byte deployDirX;
	private byte deployDirY;
	public byte awaitingAttack;
	public byte awaitingMove;
	public byte chapter;
	public byte boardColumns;
	public byte boardHeight;
	public byte homeTactic;
	public byte awayTactic;
	public short[] homeKindTotals;
	public short[] awayKindTotals;
	public byte[] kindOrders;
	public byte orderCursor;
	private byte[] chaseTargetSlot;
	private int aiTurnCount;
	private boolean saveJustLoaded;
	private byte lastActingFaction;

	public BattleThread() {
		this.factionIds = new byte[9];
		this.rulers = new short[9];
		this.cityCounts = new byte[9];
		this.factionCities = new byte[9][];
		this.cityIds = new byte[81];
		this.cityLabels = new String[81];
		this.cityOwners = new short[81];
		this.governors = new short[81];
		this.publicOrder = new byte[81];
		this.gold = new short[81];
		this.food = new short[81];
		this.agriculture = new short[81];
		this.commerce = new short[81];
		this.population = new int[81];
		this.disasterPrevention = new byte[81];
		this.generalCount = new byte[81];
		this.hiddenCount = new byte[81];
		this.foundCount = new byte[81];
		this.cityTroops = new short[81];
		this.reserveTroops = new short[81];
		this.treasures = new byte[81];
		this.facilities = new byte[81];
		this.shopTier = new byte[81];
		this.battleShopTier = new byte[81];
		this.cityGenerals = new short[81][10];
		this.hiddenGenerals = new short[81][];
		this.foundGenerals = new short[81][];
		this.generalIds = new short[232];
		this.names = new String[232];
		this.generalLevels = new byte[232];
		this.troopTypes = new byte[232];
		this.soldiers = new short[232];
		this.maxEnergy = new byte[232];
		this.energy = new byte[232];
		this.force = new byte[232];
		this.intelligence = new byte[232];
		this.healBonus = new byte[232];
		this.agilities = new byte[232];
		this.charisma = new byte[232];
		this.loyalty = new byte[232];
		this.experience = new short[232];
		this.weapons = new byte[232];
		this.mounts = new byte[232];
		this.appearYear = new short[232];
		this.appearCity = new byte[232];
		this.generalMarked = new boolean[232];
		this.allyCount = 0;
		this.allyFactions = new byte[7];
		this.allianceMonths = new byte[7];
		this.mode = 2;
		this.slotRulerIds = new short[2];
		this.slotMonths = new byte[2];
		this.slotYears = new short[2];
		this.slotRulerNames = new String[2];
		this.random = new Random();
		this.phase = 0;
		this.selectedGenerals = new short[10];
		this.factionYetToAct = new byte[8];
		this.currentMonth = 1;
		this.currentYear = 189;
		this.turnPass = 0;
		this.aiActionsTaken = 0;
		this.singleSelect = true;
		this.pickCancelable = true;
		this.listCityGenerals = true;
		this.pickList = new short[10];
		this.pickListCount = 0;
		this.allianceChoices = new byte[8];
		this.candidates = new byte[81];
		this.inputArmed = true;
		this.playerArmy = new short[10];
		this.aiArmy = new short[10];
		// 19 rows by 32 columns, indexed as [row][col]. The mapHeight and mapWidth starting
		// values equal these dimensions.
		this.occupancy = new byte[19][32];
		this.mapWidth = 32;
		this.mapHeight = 19;
		this.playerArmyX = new byte[10];
		this.playerArmyY = new byte[10];
		this.aiArmyX = new byte[10];
		this.aiArmyY = new byte[10];
		this.playerArmyStates = new byte[10];
		this.aiArmyStates = new byte[10];
		this.chapter = 0;
		this.boardColumns = 16;
		this.boardHeight = 7;
		this.homeTactic = 0;
		this.awayTactic = 0;
		this.homeKindTotals = new short[4];
		this.awayKindTotals = new short[4];
		this.kindOrders = new byte[4];
		this.orderCursor = 0;
		this.saveJustLoaded = false;
		this.lastActingFaction = 0;
		this.narrativeTiers = new byte[7];
		this.customPortraits = new short[3];
		this.saveBuffer = new byte[10240];
	}

	public final synchronized void setListener(BattleCanvas battleCanvas) {
		this.view = battleCanvas;
		this.inputArmed = true;
	}

	public final void loadChosenSave(final byte code) {
		// Code 5 only switches screens. Any other code is stored before loadSave runs, and
		// phase is set after it.
		if (code == 5) {
			(view).setScreen((byte)1);
		} else {
			actionCode = code;
			loadSave();
			phase = 2;
		}
	}

	public final int nextRandom() {
		return Math.abs(this.random.nextInt());
	}

	public final boolean areNeighbours(final byte fromCity, final byte otherCity) {
		for (int i = 0; i < this.adjacencyCounts[fromCity]; ++i) {
			if (this.adjacency[fromCity][i] == otherCity) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Clamps the group's count to the range 3 to 8.
	 */
	private byte clampSlotCount(final byte faction) {
		byte groupCounti;
		if ((groupCounti = this.cityCounts[faction]) < 3) {
			groupCounti = 3;
		} else if (groupCounti > 8) {
			groupCounti = 8;
		}
		return groupCounti;
	}

	/**
	 * Picks the first member of the player's group whose cityOwners equals its governors entry. If
	 * none matches, currentCity and rosterCity keep their values.
	 */
	private void selectRulerCity() {
		int index = 0;
		while (true) {
			if (index >= this.cityCounts[this.playerIndex]) {
				return;
			}
			if (this.cityOwners[this.factionCities[this.playerIndex][index]] == this.governors[this.factionCities[this.playerIndex][index]]) {
				break;
			}
			++index;
		}
		this.currentCity = this.factionCities[this.playerIndex][index];
		this.rosterCity = this.currentCity;
	}

	/**
	 * Sizes the buffer with available() and decodes it with the platform default charset. Any
	 * failure returns null.
	 */
	private String readWholeResource(final String resourcePath) {
		byte[] data = null;
		try {
			final InputStream resourceAsStream;
			final byte[] buffer = new byte[(resourceAsStream = this.getClass().getResourceAsStream(resourcePath)).available()];
			resourceAsStream.read(buffer);
			resourceAsStream.close();
			data = buffer;
		} catch (Exception ex) {
			return null;
		}
		return new String(data);
	}

	// Parses comma-separated rows of the map text into the occupancy grid.
	private void parseBattleMap(final String mapText) {
		int fieldStart = 0;
		byte mapRow = 0;
		byte mapCol = 0;
		try {
			int i = 0;
			while (i < mapText.length()) {
				// A '\r' ends a field like a comma, so in CRLF text the following '\n' sees an
				// empty field and only advances the row. Empty fields are skipped but still
				// advance the column.
				if (mapText.charAt(i) == ',' || mapText.charAt(i) == '\n' || mapText.charAt(i) == '\r') {
					if (i != fieldStart) {
						final String cellText = mapText.substring(fieldStart, i);
						this.occupancy[mapRow][mapCol] = Byte.parseByte(cellText);
					}
					fieldStart = i + 1;
					if (mapText.charAt(i) == '\n') {
						++mapRow;
						mapCol = 0;
					} else {
						++mapCol;
					}
				}
				++i;
			}
			// A null text (the resource failed to load), a non-numeric field or a cell outside the
			// grid ends parsing early. Cells filled so far are kept.
			return;
		} catch (Exception ex) {
		}
	}

	/**
	 * Reads only the top two bits: 0x40 alone gives 1, 0x80 alone gives 2, and neither or both
	 * give 0.
	 */
	public static int occupantSide(final byte cell) {
		final int sideBits;
		if ((sideBits = (cell & 0xC0)) == 64) {
			return 1;
		}
		if (sideBits != 128) {
			return 0;
		}
		return 2;
	}

	private void deployForPlayerAttack() {
		byte anchorCol = 0;
		byte anchorRow = 0;
		// Scans column by column. The break leaves only the row loop, so the anchor is the first
		// cell of value 2 in the last column that contains one.
		for (byte col = 0; col < 32; col++) {
			for (byte row = 0; row < 19; row++) {
				if (this.occupancy[row][col] == 2) {
					anchorCol = col;
					anchorRow = row;
					if (col > 15) {
						this.deployDirX = -1;
					} else {
						this.awaitingAttack = 0;
					}
					if (row > 10) {
						this.deployDirY = -1;
					} else {
						this.awaitingMove = 0;
					}
					break;
				}
			}
		}
		this.aiArmyX[0] = anchorCol;
		this.aiArmyY[0] = anchorRow;
		this.aiArmyStates[0] = 0;
		this.occupancy[anchorRow][anchorCol] |= 0x80;
		for (int j = 1; j < this.aiArmySize; ++j) {
			byte placeCol;
			byte placeRow;
			do {
				placeCol = (byte) (this.nextRandom() % 2 * this.deployDirX + anchorCol);
				placeRow = (byte) (this.nextRandom() % 5 * this.deployDirY + anchorRow);
			} while (occupantSide(this.occupancy[placeRow][placeCol]) > 0);
			this.aiArmyX[j] = placeCol;
			this.aiArmyY[j] = placeRow;
			this.occupancy[placeRow][placeCol] |= 0x80;
			this.aiArmyStates[j] = 0;
		}
		for (int k = 0; k < this.playerArmySize; ++k) {
			byte placeCol;
			byte placeRow;
			do {
				// Opponents land 8 or 9 columns from the anchor in the deployDirX direction, and
				// up to 4 rows away.
				placeCol = (byte) ((this.nextRandom() % 2 + 8) * this.deployDirX + anchorCol);
				placeRow = (byte) (this.nextRandom() % 5 * this.deployDirY + anchorRow);
			} while (occupantSide(this.occupancy[placeRow][placeCol]) > 0);
			this.playerArmyX[k] = placeCol;
			this.playerArmyY[k] = placeRow;
			this.occupancy[placeRow][placeCol] |= 0x40;
			this.playerArmyStates[k] = 0;
		}
	}

	/**
	 * Mirror of deployForPlayerAttack with the sides swapped: the 0x40 side starts on the anchor and
	 * the 0x80 side is placed 8 or 9 columns away.
	 */
	private void deployForPlayerDefence() {
		byte anchorCol = 0;
		byte anchorRow = 0;
		for (byte col = 0; col < 31; col++) {
			for (byte row = 0; row < 19; row++) {
				if (this.occupancy[row][col] == 2) {
					anchorCol = col;
					anchorRow = row;
					if (col > 15) {
						this.deployDirX = -1;
						this.awaitingAttack = 0;
					}
					if (row > 10) {
						this.deployDirY = -1;
						this.awaitingMove = 0;
					}
					break;
				}
			}
		}
		this.playerArmyX[0] = anchorCol;
		this.playerArmyY[0] = anchorRow;
		this.playerArmyStates[0] = 0;
		this.occupancy[anchorRow][anchorCol] |= 0x40;
		for (int j = 1; j < this.playerArmySize; ++j) {
			byte placeCol;
			byte placeRow;
			do {
				placeCol = (byte) (this.nextRandom() % 2 * this.deployDirX + anchorCol);
				placeRow = (byte) (this.nextRandom() % 5 * this.deployDirY + anchorRow);
			} while (occupantSide(this.occupancy[placeRow][placeCol]) > 0);
			this.playerArmyX[j] = placeCol;
			this.playerArmyY[j] = placeRow;
			this.occupancy[placeRow][placeCol] |= 0x40;
			this.playerArmyStates[j] = 0;
		}
		for (int k = 0; k < this.aiArmySize; ++k) {
			byte placeCol;
			byte placeRow;
			do {
				placeCol = (byte) ((this.nextRandom() % 2 + 8) * this.deployDirX + anchorCol);
				placeRow = (byte) (this.nextRandom() % 5 * this.deployDirY + anchorRow);
			} while (occupantSide(this.occupancy[placeRow][placeCol]) > 0);
			this.aiArmyX[k] = placeCol;
			this.aiArmyY[k] = placeRow;
			this.occupancy[placeRow][placeCol] |= 0x80;
			this.aiArmyStates[k] = 0;
		}
	}

	private void setupBattleMap() {
		// The map must be parsed first, because placement searches it for the anchor cell and
		// checks its marks.
		this.parseBattleMap(this.readWholeResource("/" + this.battleCity + ".map"));
		if (this.playerDefends) {
			this.deployForPlayerDefence();
		} else {
			this.deployForPlayerAttack();
		}
		(this.view).setScreen((byte)20);
		// In modes above 1, chaseTargetSlot gets one fresh entry per slot and aiTurnCount restarts.
		if (this.mode > 1) {
			this.chaseTargetSlot = new byte[this.aiArmySize];
			for (int i = 0; i < this.aiArmySize; ++i) {
				this.chaseTargetSlot[i] = 0;
			}
			this.aiTurnCount = 0;
		}
	}

	/**
	 * Any cell carrying a 0x40 or 0x80 mark costs 100. Otherwise cost depends on the low five bits
	 * and on troopType, where only 1, 2 and 3 are priced. Every other combination also gives 100.
	 */
	public static int moveCost(final byte cell, final byte troopType) {
		if ((cell & 0xC0) != 0x0) {
			return 100;
		}
		final byte terrain;
		switch (terrain = (byte) (cell & 0x1F)) {
			case 0:
			case 1:
			case 3:
			case 4:
				if (troopType == 1) {
					return 2;
				}
				if (troopType == 3) {
					return 3;
				}
				if (troopType == 2) {
					return 3;
				}
				break;
			case 2:
				if (troopType == 1) {
					return 6;
				}
				if (troopType == 3) {
					return 6;
				}
				if (troopType == 2) {
					return 6;
				}
				break;
			case 5:
				if (troopType == 1) {
					return 5;
				}
				if (troopType == 3) {
					return 5;
				}
				if (troopType == 2) {
					return 5;
				}
				break;
			case 6:
				if (troopType == 1) {
					return 5;
				}
				if (troopType == 3) {
					return 6;
				}
				if (troopType == 2) {
					return 3;
				}
				break;
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
				if (troopType == 1) {
					return 5;
				}
				if (troopType == 3) {
					return 3;
				}
				if (troopType == 2) {
					return 6;
				}
				break;
		}
		return 100;
	}

	/**
	 * Sums soldiers only for entries whose kind is 0 or above 3.
	 */
	private short sumActiveSoldiers(final short[] army, final byte armySize, final byte[] armyStates) {
		short total = 0;
		for (byte slot = 0; slot < armySize; slot++) {
			if (armyStates[slot] == 0 || armyStates[slot] > 3) {
				total += this.soldiers[army[slot]];
			}
		}
		return total;
	}

	private byte computeMobility(final short[] army, final byte armySize, final byte[] armyStates, final byte currentMobility) {
		final short totalSoldiers = this.sumActiveSoldiers(army, armySize, armyStates);
		byte mobility;
		short cap = 0;
		int base = 0;
		// base value and upper cap, both by thousands of the summed weight
		switch (totalSoldiers / 1000) {
			case 0:
				base = 10;
				cap = 20;
				break;
			case 1:
				base = 16;
				cap = 26;
				break;
			case 2:
				base = 20;
				cap = 32;
				break;
			case 3:
				base = 24;
				cap = 36;
				break;
			case 4:
				base = 28;
				cap = 42;
				break;
			case 5:
				base = 32;
				cap = 46;
				break;
			case 6:
				base = 35;
				cap = 51;
				break;
			case 7:
				base = 37;
				cap = 53;
				break;
			case 8:
				base = 40;
				cap = 58;
				break;
			case 9:
			case 10:
				base = 42;
				cap = 60;
				break;
			default:
				break;
		}
		if ((mobility = (byte) (base + currentMobility)) > cap) {
			mobility = (byte) cap;
		}
		return mobility;
	}

	/**
	 * Checked from the highest tier down. For example, 95 with terrain 3 fails the 93 tier and
	 * returns 10.
	 */
	public final byte tacticCount(final short generalId) {
		final byte intel = this.intelligence[generalId];
		final byte level = this.generalLevels[generalId];
		if (intel >= 99 && level >= 8) {
			return 16;
		}
		if (intel >= 98 && level >= 7) {
			return 15;
		}
		if (intel >= 97 && level >= 5) {
			return 14;
		}
		if (intel >= 93 && level >= 4) {
			return 12;
		}
		if (intel >= 85) {
			return 10;
		}
		if (intel >= 80) {
			return 8;
		}
		if (intel >= 60) {
			return 6;
		}
		return (byte) ((intel < 40) ? 2 : 4);
	}

	public static byte tacticCost(final byte tactic) {
		switch (tactic) {
			case 0:
				return 6;
			case 2:
				return 4;
			case 1:
				return 5;
			case 3:
				return 6;
			case 4:
				return 7;
			case 8:
			case 10:
			case 11:
			case 12:
			case 15:
				return 10;
			case 5:
			case 6:
			case 7:
			case 13:
				return 8;
			case 9:
				return 9;
			case 14:
				return 12;
			default:
				return 100;
		}
	}

	/**
	 * This is a square test: both the column and the row distance must be at most range.
	 */
	private static boolean withinRange(final byte fromCol, final byte fromRow, final byte toCol, final byte toRow, final int range) {
		if (Math.abs(fromCol - toCol) <= range && Math.abs(fromRow - toRow) <= range) {
			return true;
		}
		return false;
	}

	/**
	 * For each existing neighbour: 0x10 if the cell and the neighbour together carry both marks,
	 * otherwise 1 if they share a mark.
	 */
	public final byte neighbourFlags(final byte cellCol, final byte cellRow) {
		byte cellFlags = 0;
		if (cellCol > 0) {
			if (((this.occupancy[cellRow][cellCol] | this.occupancy[cellRow][cellCol - 1]) & 0xC0) == 0xC0) {
				cellFlags = 16;
			} else if ((this.occupancy[cellRow][cellCol] & this.occupancy[cellRow][cellCol - 1] & 0xC0) != 0x0) {
				cellFlags = 1;
			}
		}
		if (cellCol < this.mapWidth - 1) {
			if (((this.occupancy[cellRow][cellCol] | this.occupancy[cellRow][cellCol + 1]) & 0xC0) == 0xC0) {
				cellFlags |= 0x10;
			} else if ((this.occupancy[cellRow][cellCol] & this.occupancy[cellRow][cellCol + 1] & 0xC0) != 0x0) {
				cellFlags |= 0x1;
			}
		}
		if (cellRow > 0) {
			if (((this.occupancy[cellRow][cellCol] | this.occupancy[cellRow - 1][cellCol]) & 0xC0) == 0xC0) {
				cellFlags |= 0x10;
			} else if ((this.occupancy[cellRow][cellCol] & this.occupancy[cellRow - 1][cellCol] & 0xC0) != 0x0) {
				cellFlags |= 0x1;
			}
		}
		if (cellRow < this.mapHeight - 1) {
			if (((this.occupancy[cellRow][cellCol] | this.occupancy[cellRow + 1][cellCol]) & 0xC0) == 0xC0) {
				cellFlags |= 0x10;
			} else if ((this.occupancy[cellRow][cellCol] & this.occupancy[cellRow + 1][cellCol] & 0xC0) != 0x0) {
				cellFlags |= 0x1;
			}
		}
		return cellFlags;
	}

	/**
	 * When playerSide is true, actorSlot indexes the playerArmy arrays and targetSlot the aiArmy arrays. When it is false the
	 * roles swap. The rules then depend on the low five bits of the targetSlot cell.
	 */
	public final boolean canAttack(final int actorSlot, final int targetSlot, final byte tactic, final boolean playerSide) {
		final byte[] actorXs;
		final byte[] actorYs;
		final byte[] targetXs;
		final byte[] targetYs;
		if (playerSide) {
			actorXs = this.playerArmyX;
			actorYs = this.playerArmyY;
			targetXs = this.aiArmyX;
			targetYs = this.aiArmyY;
		} else {
			actorXs = this.aiArmyX;
			actorYs = this.aiArmyY;
			targetXs = this.playerArmyX;
			targetYs = this.playerArmyY;
		}
		final byte actorCol = actorXs[actorSlot];
		final byte actorRow = actorYs[actorSlot];
		final byte targetCol = targetXs[targetSlot];
		final byte targetRow = targetYs[targetSlot];
		final byte actorTerrain = (byte) (this.occupancy[actorRow][actorCol] & 0x1F);
		final byte targetTerrain = (byte) (this.occupancy[targetRow][targetCol] & 0x1F);
		// The Chebyshev distance must be at most 5 before any per-kind rule applies.
		if (!withinRange(actorCol, actorRow, targetCol, targetRow, 5)) {
			return false;
		}
		switch (targetTerrain) {
			case 0:
			case 1:
			case 3:
			case 4:
				if (tactic == 0 || tactic == 8 || tactic == 15) {
					return true;
				}
				break;
			case 2:
				if (tactic == 7 && withinRange(actorCol, actorRow, targetCol, targetRow, 1)) {
					return true;
				}
				break;
			case 6:
				if (tactic == 4 || tactic == 8) {
					return true;
				}
				if ((tactic == 10 || tactic == 12) && (this.neighbourFlags(targetCol, targetRow) & 0x1) != 0x0) {
					return true;
				}
				break;
			case 5:
				if ((tactic >= 0 && tactic <= 3) || tactic == 5 || tactic == 8 || tactic == 15) {
					return true;
				}
				break;
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
				if ((tactic > 0 && tactic <= 3) || tactic == 8 || tactic == 15) {
					return true;
				}
				if (tactic == 6 && (this.neighbourFlags(targetCol, targetRow) & 0x1) != 0x0 && withinRange(actorCol, actorRow, targetCol, targetRow, 1)) {
					return true;
				}
				break;
		}
		if (((tactic == 13 && actorTerrain == 2) || (tactic == 9 && actorTerrain >= 7 && actorTerrain <= 12 && targetTerrain != 2)) && withinRange(actorCol, actorRow, targetCol, targetRow, 1)) {
			return true;
		}
		if (tactic == 14 && targetTerrain >= 5 && targetTerrain <= 12 && (this.neighbourFlags(targetCol, targetRow) & 0x1) != 0x0) {
			return true;
		}
		return false;
	}

	public final int computeStrike(final short attacker, final short defender, final byte tactic, final short defenderFood) {
		int hitBase = 0;
		int resultKind = 0;
		// Kind 8 never succeeds against entry 0 of playerArmy or aiArmy.
		if (tactic == 8) {
			if (defender != this.playerArmy[0] && defender != this.aiArmy[0] && this.canRecruit(attacker, defender)) {
				return 83886080;
			}
			return -1;
		}
		if (tactic == 11) {
			return 167772160;
		}
		switch (tactic) {
			case 0:
			case 1:
				hitBase = 40;
				break;
			case 2:
			case 7:
			case 9:
				hitBase = 56;
				break;
			case 3:
			case 4:
			case 5:
				hitBase = 48;
				break;
			case 6:
			case 10:
			case 12:
			case 13:
				hitBase = 64;
				break;
			case 14:
			case 15:
				hitBase = 72;
				break;
			default:
				break;
		}
		int power;
		// Hit margin: the attacker's value, plus a tenth of it per terrain step of advantage,
		// minus the defender's value. For example, 80 and 60 with terrain 5 against 3 gives 80 +
		// 16 - 60 = 36.
		if (this.generalLevels[attacker] >= this.generalLevels[defender]) {
			power = this.intelligence[attacker] + this.intelligence[attacker] * (this.generalLevels[attacker] - this.generalLevels[defender]) / 10 - this.intelligence[defender];
		} else {
			power = this.intelligence[attacker] - this.intelligence[defender] - this.intelligence[defender] * (this.generalLevels[defender] - this.generalLevels[attacker]) / 10;
		}
		// There is a miss only when the margin is below the base. With a margin of 36 and a base
		// of 40, rolls 36 to 39 miss, which is 4 in 40. A margin at or above the base never
		// misses.
		if (power < hitBase && this.nextRandom() % hitBase >= power) {
			return -1;
		}
		int energyLoss;
		if ((energyLoss = 20 + this.random.nextInt() % 4) >= this.energy[defender]) {
			energyLoss = this.energy[defender] - 1;
		}
		// Bits 16 to 23 hold energyLoss and bits 24 and up hold the result kind, so the low 16 bits stay
		// free for the strength. Java's remainder keeps the sign of nextInt(), so energyLoss ranges 17 to
		// 23 before the cap at energy minus one.
		final int energyBits = energyLoss << 16;
		if (tactic == 1) {
			return energyBits | 0x2000000;
		}
		// base strength and result kind in the high byte
		switch (tactic) {
			case 0:
			case 3:
			case 4:
			case 7:
				power = 100;
				resultKind = 16777216;
				break;
			case 2:
				return 117440512;
			case 5:
				power = 160;
				resultKind = 50331648;
				break;
			case 6:
				power = 150;
				resultKind = 100663296;
				break;
			case 9:
				power = 150;
				resultKind = 67108864;
				break;
			case 10:
				return 134217728;
			case 12:
				power = 180;
				resultKind = 100663296;
				break;
			case 13:
			case 14:
				power = 200;
				resultKind = 100663296;
				break;
			case 15:
				return 150994944;
			default:
				break;
		}
		// Integer division makes this a step: a terrain gap of 1 to 9 doubles power and a gap of 10
		// triples it. For example, 100 with a gap of 5 becomes 100 + 100 * 1 = 200.
		if (this.generalLevels[attacker] > this.generalLevels[defender]) {
			power += power * (1 + (this.generalLevels[attacker] - this.generalLevels[defender]) / 10);
		}
		// The random part ranges from -29 to 29. Kind 5 is capped by the caller's defenderFood and every
		// other kind by the defender's soldiers entry.
		int strength = power + this.random.nextInt() % 30;
		if (tactic == 5) {
			if (strength > defenderFood) {
				strength = defenderFood;
			}
		} else if (strength > this.soldiers[defender]) {
			strength = this.soldiers[defender];
		}
		if (tactic == 9) {
			strength |= energyBits;
		}
		return strength | resultKind;
	}
    public byte actingFaction;
    public byte candidateCount;
    public short playerLord;
    public short aiLord;
    public short playerGold;
    public short playerFood;
    public short aiGold;
    public short aiFood;
    public byte aiMobility;
    public byte cursor;
    public String message;
    private boolean attacking;

public final void showEvent(int event, byte target) {
        short value = (short)event;

        byte amount = (byte)(event >> 16);
        switch(target)
        {

        case 6: 
        case 4: 
        case 3: 
        case 7: 
        case 0: 
        case 13: 
        case 12: 
        case 14: 
        message = new StringBuffer().append("士兵数减少 ").append(value).toString();
        break;

        case 5: 
        message = new StringBuffer().append("粮食减少 ").append(value).toString();
        break;

        case 1: 
        message = new StringBuffer().append("武将体力减少 ").append(amount).toString();
        break;

        case 10: 
        message = "军队中计, 被困三天";
        break;

        case 11: 
        message = "军队埋伏完毕!";
        break;

        case 2: 
        message = "军队中计被困";
        break;

        case 8: 
        message = "成功笼络武将!";
        break;

        case 15: 
        message = "奇门遁甲施展成功!";
        break;

        case 9: 
        message = new StringBuffer().append("将体力减少 ").append(amount).append(",兵数减少 ").append(value).toString();
        break;

        }
    }

    // effect: amount in the low 16 bits, strength in bits 16-23, kind in bits 24-31
    public final void applyEffect(short unit, byte[] states, byte index, byte source, int effect, boolean enemySide) {
        // Worked example: effect 0x02050064 gives amount 100, strength 5 and kind 2. The strength
        // is cast to a signed byte, so the bits 0x80-0xFF arrive as negative values.
        short amount = (short) effect;
        int high = effect >> 16;
        byte strength = (byte) high;
        switch ((byte) (high >> 8)) {
            case 1:
                soldiers[unit] -= amount;
                return;
            case 2:
                energy[unit] -= strength;
                return;
            case 3:
                if (enemySide) {
                    aiFood -= amount;
                    return;
                }
                playerFood -= amount;
                return;
            case 4:
                soldiers[unit] -= amount;
                energy[unit] -= strength;
                return;
            case 5:
                // State 3 only marks the old slot. The slot stays in its list until occupyCityWithAttackers
                // compacts the list, and until then loops skip states 1 to 3.
                states[index] = 3;
                if (enemySide) {
                    if (playerArmySize == 10) {
                        hiddenGenerals[battleCity] = appendShort(hiddenGenerals[battleCity], hiddenCount[battleCity], unit);
                        hiddenCount[battleCity]++;
                        // The top two bits of an occupancy cell mark which list holds the unit:
                        // 0x40 is the target list and 0x80 is the attack list. The low six bits
                        // are always kept. When the receiving list already holds 10 units, the
                        // unit goes to the overflow list and its cell is left with neither bit
                        // set.
                        occupancy[aiArmyY[index]][aiArmyX[index]] &= 0x3f;
                        return;
                    }
                    playerArmy[playerArmySize] = aiArmy[index];
                    playerArmyX[playerArmySize] = aiArmyX[index];
                    playerArmyY[playerArmySize] = aiArmyY[index];
                    playerArmyStates[playerArmySize] = 0;
                    occupancy[aiArmyY[index]][aiArmyX[index]] &= 0x3f;
                    occupancy[aiArmyY[index]][aiArmyX[index]] |= 0x40;
                    playerArmySize++;
                    return;
                }
                if (aiArmySize == 10) {
                    hiddenGenerals[battleCity] = appendShort(hiddenGenerals[battleCity], hiddenCount[battleCity], unit);
                    hiddenCount[battleCity]++;
                    occupancy[playerArmyY[index]][playerArmyX[index]] &= 0x3f;
                    return;
                }
                aiArmy[aiArmySize] = playerArmy[index];
                aiArmyX[aiArmySize] = playerArmyX[index];
                aiArmyY[aiArmySize] = playerArmyY[index];
                occupancy[playerArmyY[index]][playerArmyX[index]] &= 0x3f;
                occupancy[playerArmyY[index]][playerArmyX[index]] |= 0x80;
                aiArmyStates[aiArmySize] = 0;
                aiArmySize++;
                return;
            case 6:
                soldiers[unit] -= amount;
                if (enemySide) {
                    for (byte n = 0; n < aiArmySize; n++) {
                        // A neighbour here is a unit at Manhattan distance exactly 1 whose state
                        // is not 1, 2 or 3. Its attack is floored at zero, while the unit itself
                        // (line 173) is reduced without a floor.
                        if ((aiArmyStates[n] <= 0 || aiArmyStates[n] >= 4)
                                && Math.abs(aiArmyX[n] - aiArmyX[index]) + Math.abs(aiArmyY[n] - aiArmyY[index]) == 1) {
                            if (soldiers[aiArmy[n]] >= amount) {
                                soldiers[aiArmy[n]] -= amount;
                            } else {
                                soldiers[aiArmy[n]] = 0;
                            }
                        }
                    }
                    return;
                }
                for (byte n = 0; n < playerArmySize; n++) {
                    if ((playerArmyStates[n] <= 0 || playerArmyStates[n] >= 4)
                            && Math.abs(playerArmyX[n] - playerArmyX[index]) + Math.abs(playerArmyY[n] - playerArmyY[index]) == 1) {
                        if (soldiers[playerArmy[n]] >= amount) {
                            soldiers[playerArmy[n]] -= amount;
                        } else {
                            soldiers[playerArmy[n]] = 0;
                        }
                    }
                }
                return;
            case 7:
                states[index] = 4;
                return;
            case 8:
                states[index] = 7;
                if (enemySide) {
                    for (byte n = 0; n < aiArmySize; n++) {
                        if ((aiArmyStates[n] <= 0 || aiArmyStates[n] >= 4)
                                && Math.abs(aiArmyX[n] - aiArmyX[index]) + Math.abs(aiArmyY[n] - aiArmyY[index]) == 1) {
                            aiArmyStates[n] = 7;
                        }
                    }
                    return;
                }
                for (byte n = 0; n < playerArmySize; n++) {
                    if ((playerArmyStates[n] <= 0 || playerArmyStates[n] >= 4)
                            && Math.abs(playerArmyX[n] - playerArmyX[index]) + Math.abs(playerArmyY[n] - playerArmyY[index]) == 1) {
                        playerArmyStates[n] = 7;
                    }
                }
                return;
            case 9:
                states[index] = 17;
                return;
            case 11:
                if (enemySide) {
                    for (byte n = 0; n < aiArmySize; n++) {
                        if ((aiArmyStates[n] <= 0 || aiArmyStates[n] >= 4)
                                && Math.abs(playerArmyX[source] - aiArmyX[n]) + Math.abs(playerArmyY[source] - aiArmyY[n]) == 1) {
                            if (soldiers[aiArmy[n]] >= amount) {
                                soldiers[aiArmy[n]] -= amount;
                            } else {
                                soldiers[aiArmy[n]] = 0;
                            }
                        }
                    }
                    return;
                }
                for (byte n = 0; n < playerArmySize; n++) {
                    if ((playerArmyStates[n] <= 0 || playerArmyStates[n] >= 4)
                            && Math.abs(aiArmyX[source] - playerArmyX[n]) + Math.abs(aiArmyY[source] - playerArmyY[n]) == 1) {
                        if (soldiers[playerArmy[n]] >= amount) {
                            soldiers[playerArmy[n]] -= amount;
                        } else {
                            soldiers[playerArmy[n]] = 0;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

public final void levelUpFromExperience(short id) {
        // A negative experience value is treated as the maximum. Experience at 30000 or above is
        // clamped to 30000 at level 8.
        if(experience[id] < 0)
            experience[id]=30000;
        int total;
        if(experience[id] < 2000)
        {
            total = 1;

        }
        else if(experience[id] < 4000)
          {
            total = 2;
        }
        else if(experience[id] < 7000)
        {
            total = 3;
        }
        else if(experience[id] < 10000)
        {
            total = 4;
        }
        else if(experience[id] < 15000)
        {
            total = 5;
        }
        else if(experience[id] < 20000)
        {
            total = 6;
        }
        else if(experience[id] < 30000)
        {
            total = 7;
        }
        else
        {
            total = 8;
            experience[id] = 30000;
             
        }
        // The level only ever rises. One call raises force once, even when several levels
        // are gained at once. Worked example: 73 is in the 70s tier, so it gains 3 and becomes 76.
        // Scores in the 90s gain nothing.
        if(generalLevels[id] < total)
        {
            generalLevels[id] = (byte)total;
            switch(force[id]/10) {
                case 5: force[id] += 5;
                break;

                case 6: force[id] += 4;
                break;

                case 7: force[id] += 3;
                break;

                case 8: force[id] += 2;
                break;

                case 9:
                break;

                default: force[id] += 6;
                break;

            }
      }
    }

    /**
     * Only slots 1 to 8 are searched. The return value 0 means not found, so unknown ids all share
     * slot 0.
     */
    public final byte findGroupIndex(short id) {
        for (short i = 1; i <= 8; i++) {
            if (this.rulers[i] == id) return (byte) i;
        }
        return 0;
    }

    private void addUnit(short unit, byte group, short leader) {
        // There is no capacity check here. Callers only offer groups with fewer than 10 members,
        // or unowned groups.
        this.cityGenerals[group][this.generalCount[group]++] = unit;
        this.cityTroops[group] += this.soldiers[unit];
        // An unowned group is registered under the leader's owner slot, and this unit becomes the
        // group's leader.
        if (this.cityOwners[group] == 0) {
            byte gi = this.findGroupIndex(leader);
            this.factionCities[gi][this.cityCounts[gi]] = group;
            this.cityCounts[gi]++;
            this.cityOwners[group] = leader;
            this.governors[group] = unit;
            return;
        }
        // The leader was just appended at the end, so it is rotated to slot 0. Worked example:
        // [a,b,c,L] becomes [L,a,b,c].
        if (unit == leader) {
            this.governors[group] = unit;
            byte g = group, howmany = 0;
            for (byte i = 0; i < this.generalCount[g]; i++) {
                if (this.cityGenerals[g][i] == this.governors[g]) {
                    howmany = i;
                    break;
                }
            }
	        short freeone = this.governors[g];
			for (byte i = (byte)howmany; i > 0; i--) {
			    this.cityGenerals[g][i] = this.cityGenerals[g][i - 1];
			}
			this.cityGenerals[g][0] = freeone;
        }
    }

private void cedeCityToAttacker() {
        // The count is decremented before the search. If battleCity is the last entry, index stays
        // at the new count and the shift loop does nothing, so the entry simply drops. The shift
        // reads i+1 only up to the old count minus one.
        cityCounts[playerIndex]--;
        byte index = cityCounts[playerIndex];
        for(byte i = 0; i < cityCounts[playerIndex]; i++) {
            if(factionCities[playerIndex][i] == battleCity) {
                index = i;
                break;
            }
        }
        for(byte i = index; i < cityCounts[playerIndex]; i++) factionCities[playerIndex][i] = factionCities[playerIndex][i + 1];

        factionCities[actingFaction][cityCounts[actingFaction]] = battleCity;
        cityCounts[actingFaction]++;
        cityOwners[battleCity] = rulers[actingFaction];
        governors[battleCity] = aiArmy[0];
    }

private void occupyCityWithAttackers() {
        byte c= 0;
        for(int i = 0; i < aiArmySize; i++) {
            // Only aiArmy is compacted. The state, column and row arrays keep their old order,
            // so they must not be read by the new indices after this point.
            if(aiArmyStates[i] == 0 || aiArmyStates[i] > 3) aiArmy[c++] = aiArmy[i];
        }

        aiArmySize = c;
        for(int j = 0; j < playerArmySize; j++) {
            if(playerArmyStates[j] == 2) {
                if(aiArmySize < 10) {
                    randomizeMood(playerArmy[j]);
                    aiArmy[aiArmySize++] = playerArmy[j];

                }
                else {
                    hiddenGenerals[battleCity] = appendShort(hiddenGenerals[battleCity], hiddenCount[battleCity], playerArmy[j]);
                    hiddenCount[battleCity]++;
                }
            }
        }
  
        gold[battleCity] = aiGold;
        food[battleCity] = aiFood;
        if(attacking) {
            gold[battleCity] += playerGold;
            food[battleCity] += playerFood;
            // The cap is applied only after the bonus is added. Without the bonus, the base values
            // are stored unchanged.
            if(gold[battleCity] > 9999) gold[battleCity] = 9999;
            if(food[battleCity] > 9999) food[battleCity] = 9999;
        }
        setCityGenerals(aiArmy, aiArmySize);
        // From chapter 2 onward, the thread blocks in waitBattleMapInput until phase becomes
        // positive, then resets phase. It sets chapter 3 once the player owns no groups.
        if(chapter <= 1) return;

            view.screenId=8;
            waitBattleMapInput();
            phase = 0;
            if(cityCounts[ playerIndex ] <= 0)
                chapter = 3;
    }

public final void retreatGeneralTo(byte group) {
        if(group > 0) addUnit(actingGeneral, group, playerLord);
        else {
            hiddenGenerals[battleCity] = appendShort(hiddenGenerals[battleCity], hiddenCount[battleCity], actingGeneral);
            hiddenCount[battleCity]++;
        }

            if(cursor == 0 && group > 0) {

            gold[group] += playerGold;
            food[group] += playerFood;
            if(gold[group] > 9999) gold[group] = 9999;
            if(food[group] > 9999) food[group] = 9999;
        }
        // cursor walks one combined range. The values 0 to playerArmySize-1 index the target list and
        // pick entries whose state is 0 or 4 and above. The values from playerArmySize upward index
        // the attack list and pick entries whose state is 2. A negative cursor ends the walk after
        // this unit.
        if(cursor < 0) {
            view.choosingRetreatCity = false;
        }
        else {
           view.retreatingAll = true;

          cursor++;
            int k;
            for(k = cursor; k < playerArmySize && playerArmyStates[k] != 0 && playerArmyStates[k] <= 3;k++);

            if(k < playerArmySize) {
                listRetreatCities(battleCity);
                cursor = (byte)k;
                actingGeneral = playerArmy[cursor];
            }
            else {
                if(cursor < playerArmySize)
                    cursor = playerArmySize;
                for(k = cursor - playerArmySize;k < aiArmySize && aiArmyStates[k] != 2;k++);

                // When nothing is left to place, the group may be moved to another owner first,
                // and then the lists are committed. This order lets cedeCityToAttacker use aiArmy[0] as
                // the leader before occupyCityWithAttackers compacts the list.
                if(k >= aiArmySize) {
                    view.choosingRetreatCity = false;
                   if(playerDefends)
                      cedeCityToAttacker();
                    occupyCityWithAttackers();
                    phase = 4;
                    return;
                }
                listRetreatCities(battleCity);
                if(candidateCount > 0)
                    randomizeMood(aiArmy[k]);
                cursor = (byte)(k + playerArmySize);
                actingGeneral = aiArmy[k];
            }
        }
        if(Math.abs(cursor) < playerArmySize)
        {
            playerArmyStates[Math.abs(cursor)] = 1;
            occupancy[playerArmyY[Math.abs(cursor)]] [playerArmyX[Math.abs(cursor)]] &= 63;
        } else
        {
            aiArmyStates[Math.abs(cursor) - playerArmySize] = 1;
              occupancy[aiArmyY[Math.abs(cursor) - playerArmySize]][aiArmyX[Math.abs(cursor) - playerArmySize]] &= 63;
        }
    }

public final void listRetreatCities(byte group) {
        byte j = 0;
        for(int i = 0; i < adjacencyCounts[group]; i++) {
            // && binds tighter than ||. An unowned group is therefore accepted whatever its member
            // count, and an owned group needs playerLord as owner and fewer than 10 members.
            if(playerLord == cityOwners[adjacency[group][i]] && generalCount[adjacency[group][i]] < 10 || cityOwners[adjacency[group][i]] == 0)
                candidates[j++] = adjacency[group][i];
        }

        // The -1 sentinel needs candidates to be longer than the number of neighbours.
        candidates[j] = -1;
        candidateCount = j;
    }

private void waitBattleMapInput() {
        long timer = System.currentTimeMillis();
        do {
            if(view.keyAction != 0) {
                view.handleBattleMapKeys();
                if(!view.keyRepeating) view.keyAction = 0;
            }
            // The loop exits only here. The exit check comes after key handling, so a key that
            // sets phase ends the wait without another repaint.
            if(phase > 0) break;
            long delta = System.currentTimeMillis() - timer;
            if(delta < 100L) {
                try
                {
                    // Thread.sleep does not release the monitor, so the lock on this is held for
                    // up to 100 ms on each frame. Interrupts are swallowed.
                    synchronized(this) {
                        Thread.sleep(100L - delta);
                    }
                }
                catch(Exception _ex) { }
            }
            view.repaint();
            timer = System.currentTimeMillis();
		} while(true);
    }

    private void decayStatus(short[] ids, byte count, byte[] status) {
        for(int i = 0; i < count; i++) {
            // States 1 to 3 are never touched here. States 4, 5 and 8 clear to 0 in one step, and
            // higher states count down. Worked example: 7 goes to 6, then 5, then 0, giving three
            // ticks. State 17 loses 100 attack on each tick from 17 down to 8, which is ten ticks,
            // and then becomes 0.
            if(status[i] >= 4) {
                if(status[i] > 7) {
                    soldiers[ids[i]] -= 100;
                    if(soldiers[ids[i]] < 0)
                        soldiers[ids[i]] = 0;
                }
                if(status[i] == 4 || status[i] == 5 || status[i] == 8)
                    status[i] = 0;
                else
					status[i]--;
            }
        }
    }

    private boolean hasCandidate(byte group, short leader) {
        for (int i = 0; i < adjacencyCounts[group]; i++) {
            byte near = adjacency[group][i];
            if (cityOwners[near] == leader && generalCount[near] < 10 || cityOwners[near] == 0) {
                return true;
            }
        }
        return false;
    }

	private boolean shouldComputerRetreat() {
        if(mode == 1) {
            if(hasCandidate(battleCity, aiLord) && soldiers[ aiArmy[ 0 ] ] < 100 && energy[ aiArmy[ 0 ] ] < 40) return true;
            else return false;
        } else
        if(mode == 2) {
            if(hasCandidate(battleCity, aiLord)) {
                short enemySum = 0, mySum = 0;
                for(int i = 0; i < this.playerArmySize; i++) {
                    // Each unit counts as 500 plus its attack. Worked example: targets with
                    // soldiers 1000 and 600 sum to 3100, a quarter of that is 775, and one own unit
                    // with attack 200 counts as 700. Since 700 is below 775, this returns true.
                    if(this.playerArmyStates[i] <= 0 || this.playerArmyStates[i] >= 4)
                        enemySum += (short)(500 + this.soldiers[ this.playerArmy[i] ]);
                }

                for(int i = 0; i < this.aiArmySize; i++) {
                    if(this.aiArmyStates[i] <= 0 || this.aiArmyStates[i] >= 4)
                        mySum += (short)(500 + this.soldiers[ this.aiArmy[i] ]);
                }

                if(mySum < enemySum / 4) return true;
                if(soldiers[ aiArmy[ 0 ] ] < 100 && energy[ aiArmy[ 0 ] ] < 40) return true;
            }
            return false;
        } else {
            // Modes other than 1 and 2 always return true.
            return true;
        }
    }

    private int pickTactic(byte me, byte enemy){
        if(mode == 1) {
            byte actionCount = this.tacticCount(this.aiArmy[ me ]);
            byte[] available = new byte[16];
            byte j = 0;
            for(int i = 0; i < actionCount; i++) {
                // Actions 8 and 11 are never chosen here. Actions 0, 3 and 4 are skipped when the
                // target's attack is already 0. available holds 16 entries, so enemyTurnCount must
                // not exceed 16.
                if(i != 8 && i != 11 &&
                   (this.soldiers[ this.playerArmy[ enemy ] ] != 0 || i != 0 && i != 3 && i != 4) &&
                   this.canAttack(me, enemy, (byte)i, false) && tacticCost((byte)i) <= this.aiMobility)
                    available[j++] = (byte)i;
            }

            if(j == 0) return -1;
            else return available[ this.nextRandom() % j];
        } else
        if(mode == 2) {
            byte actionCount = this.tacticCount(this.aiArmy[ me ]);
            byte[] available = new byte[16];
            byte j = 0;
            for(int i = 0; i < actionCount; i++) {
                if(i != 8 && i != 11 &&
                   (this.soldiers[ this.playerArmy[ enemy ] ] != 0 || i != 0 && i != 3 && i != 4) &&
                   this.intelligence[ this.aiArmy[ me ] ] > this.intelligence[ this.playerArmy[ enemy ] ]
                   && this.canAttack(me, enemy, (byte)i, false) && tacticCost((byte)i) <= this.aiMobility)
                    available[j++] = (byte)i;
            }

            if(j == 0) return -1;
            else return available[ this.nextRandom() % j];
        }
        // Any other mode returns 0, which callers treat as a valid action.
        return 0;
    }

    private void buildMoves(byte me, byte[][] moves, byte[] counts) {
        moves[me] = new byte[playerArmySize];
        for(int j = 0; j < playerArmySize; j++) {
            if(playerArmyStates[j] > 0 && playerArmyStates[j] < 4) continue;
            // The reach is a 5-by-5 box in columns and rows, not a Manhattan distance. counts[me]
            // is appended to and not reset, so the caller supplies it at zero.
            int dx = Math.abs(aiArmyX[me] - playerArmyX[j]),
            dy = Math.abs(aiArmyY[me] - playerArmyY[j]);
            if(dx <= 5 && dy <= 5 && pickTactic(me, (byte)j) >= 0) {
                moves[me][counts[me]] = (byte)j;
                counts[me]++;
            }
        }
    }

    private void decideAction(byte[] results, byte[][] moves, byte[] counts) {
        if(shouldComputerRetreat()) {
            // Result 3 takes precedence over any move. Result 2 means at least one target was
            // found, and otherwise results[0] is left unchanged.
            results[0] = 3;
            return;
        }

        buildMoves((byte)0, moves, counts);
        if(counts[0] > 0) results[0] = 2;
    }

    private byte pickRetreatCityAmong(short carrier, byte[] movables, byte howmany, byte me) {
        // howmany must be positive here, since it is used as a modulus.
        if(mode == 1)
            return movables[ nextRandom() % howmany];
        else if(mode == 2) {
            // 优先选择已归属该武将的军队
            byte[] carrierOnly = new byte[howmany];
            byte j = 0;
            for(int i = 0; i < howmany; i++) {
                // Groups already owned by carrier are preferred. Other candidates are used only
                // when none is owned.
                if(this.cityOwners[ movables[i] ] == carrier)
                    carrierOnly[j++] = movables[i];
            }
            if(j > 0) return carrierOnly[ nextRandom() % j];
            if(howmany > 0) return movables[ nextRandom() % howmany];
            return -1;
        }
        return 0;
    }

    public final byte pickComputerRetreatCity() {
        byte groups[];
        byte i1;
        groups = new byte[adjacencyCounts[battleCity]];
        byte count = 0;
        for (i1 = 0; i1 < adjacencyCounts[battleCity]; i1++) {
            byte near_group = adjacency[battleCity][i1];
            if (aiLord == cityOwners[near_group] && generalCount[near_group] < 10 || cityOwners[near_group] == 0) {
                groups[count++] = near_group;
            }
        }
        if (count > 0) {
            return pickRetreatCityAmong(aiLord, groups, count, battleCity);
        }
        return -1;
    }

	public final void retreatComputerGeneral(short target, byte group) {
		if (group > 0) {
			this.addUnit(target, group, aiLord);
		} else {
			this.hiddenGenerals[battleCity] = appendShort(this.hiddenGenerals[battleCity], this.hiddenCount[battleCity], target);
			this.hiddenCount[battleCity]++;
		}
		short id = target;
		// Only the first matching slot is marked state 1 and has its occupancy side bits cleared.
		for (int j = 0; j < this.aiArmySize; j++) {
			if (this.aiArmy[j] == id) {
				this.aiArmyStates[j] = 1;
				this.occupancy[this.aiArmyY[j]][this.aiArmyX[j]] &= 63;
				return;
			}
		}
	}

    public final void setCityGenerals(short[] units, byte howmany) {
        cityTroops[battleCity] = sumSoldiers(units, howmany);
        generalCount[battleCity] = howmany;
        for (int i = 0; i < howmany; i++) {
            cityGenerals[battleCity][i] = units[i];
        }
    }

    private boolean shouldUnitRetreat(int armySlot) {
	if(!hasCandidate(battleCity, aiLord)) return false;
	// This uses the same check as mode 1 of shouldComputerRetreat, but with an energy limit of 50 and
	// any slot armySlot instead of slot 0.
	if(soldiers[aiArmy[armySlot]] < 100 && energy[aiArmy[armySlot]] < 50)
		return true;
	return false;
    }
   public byte battleTerrain;

   // Direction codes in a path: 1 up, 2 down, 3 left, 4 right.
   private void computePath(byte unitSlot, byte cityIdx, byte[] pos, byte[][] path, byte[] pathLen) {
      // Both branches leave path[unitSlot] and pathLen[unitSlot] describing a route from the unit
      // toward playerArmyX/playerArmyY[cityIdx]; pos is not touched.
      if (mode == 1) {
         // Greedy walk toward a free cell next to the target
         byte sx = aiArmyX[unitSlot];
         byte sy = aiArmyY[unitSlot];
         byte ex = playerArmyX[cityIdx];
         byte ey = playerArmyY[cityIdx];
         path[unitSlot] = new byte[16];
         pathLen[unitSlot] = 0;
         int dx = ex - sx;
         int dy = ey - sy;
         // The end point is moved onto a neighbouring cell where occupantSide returns 0, trying
         // first the side facing the unit; if none qualifies, the target cell itself is kept.
         if (dx >= 0 && dy >= 0) {
            if (dx - dy >= 0) {
               if (ex > 0 && occupantSide(occupancy[ey][ex - 1]) == 0) {
                  ex--;
               } else if (ey > 0 && occupantSide(occupancy[ey - 1][ex]) == 0) {
                  ey--;
               } else if (ey < mapHeight - 1 && occupantSide(occupancy[ey + 1][ex]) == 0) {
                  ey++;
               } else if (ex < mapWidth - 1 && occupantSide(occupancy[ey][ex + 1]) == 0) {
                  ex++;
               }
            } else if (ey > 0 && occupantSide(occupancy[ey - 1][ex]) == 0) {
               ey--;
            } else if (ex > 0 && occupantSide(occupancy[ey][ex - 1]) == 0) {
               ex--;
            } else if (ex < mapWidth - 1 && occupantSide(occupancy[ey][ex + 1]) == 0) {
               ex++;
            } else if (ey < mapHeight - 1 && occupantSide(occupancy[ey + 1][ex]) == 0) {
               ey++;
            }
         } else if (dx < 0 && dy >= 0) {
            if (dx + dy < 0) {
               if (ex < mapWidth - 1 && occupantSide(occupancy[ey][ex + 1]) == 0) {
                  ex++;
               } else if (ey > 0 && occupantSide(occupancy[ey - 1][ex]) == 0) {
                  ey--;
               } else if (ey < mapHeight - 1 && occupantSide(occupancy[ey + 1][ex]) == 0) {
                  ey++;
               } else if (ex > 0 && occupantSide(occupancy[ey][ex - 1]) == 0) {
                  ex--;
               }
            } else if (ey > 0 && occupantSide(occupancy[ey - 1][ex]) == 0) {
               ey--;
            } else if (ex < mapWidth - 1 && occupantSide(occupancy[ey][ex + 1]) == 0) {
               ex++;
            } else if (ex > 0 && occupantSide(occupancy[ey][ex - 1]) == 0) {
               ex--;
            } else if (ey < mapHeight - 1 && occupantSide(occupancy[ey + 1][ex]) == 0) {
               ey++;
            }
         } else if (dx >= 0 && dy < 0) {
            if (dx + dy >= 0) {
               if (ex > 0 && occupantSide(occupancy[ey][ex - 1]) == 0) {
                  ex--;
               } else if (ey < mapHeight - 1 && occupantSide(occupancy[ey + 1][ex]) == 0) {
                  ey++;
               } else if (ey > 0 && occupantSide(occupancy[ey - 1][ex]) == 0) {
                  ey--;
               } else if (ex < mapWidth - 1 && occupantSide(occupancy[ey][ex + 1]) == 0) {
                  ex++;
               }
            } else if (ey < mapHeight - 1 && occupantSide(occupancy[ey + 1][ex]) == 0) {
               ey++;
            } else if (ex > 0 && occupantSide(occupancy[ey][ex - 1]) == 0) {
               ex--;
            } else if (ex < mapWidth - 1 && occupantSide(occupancy[ey][ex + 1]) == 0) {
               ex++;
            } else if (ey > 0 && occupantSide(occupancy[ey - 1][ex]) == 0) {
               ey--;
            }
         } else if (dx < 0 && dy < 0) {
            if (dx - dy < 0) {
               if (ex < mapWidth - 1 && occupantSide(occupancy[ey][ex + 1]) == 0) {
                  ex++;
               } else if (ey < mapHeight - 1 && occupantSide(occupancy[ey + 1][ex]) == 0) {
                  ey++;
               } else if (ey > 0 && occupantSide(occupancy[ey - 1][ex]) == 0) {
                  ey--;
               } else if (ex > 0 && occupantSide(occupancy[ey][ex - 1]) == 0) {
                  ex--;
               }
            } else if (ey < mapHeight - 1 && occupantSide(occupancy[ey + 1][ex]) == 0) {
               ey++;
            } else if (ex < mapWidth - 1 && occupantSide(occupancy[ey][ex + 1]) == 0) {
               ex++;
            } else if (ex > 0 && occupantSide(occupancy[ey][ex - 1]) == 0) {
               ex--;
            } else if (ey > 0 && occupantSide(occupancy[ey - 1][ex]) == 0) {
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
                  path[unitSlot][pathLen[unitSlot]] = 4;
                  sx++;
               } else if (difx < 0 && (occupancy[sy][sx - 1] & 192) == 0) {
                  path[unitSlot][pathLen[unitSlot]] = 3;
                  sx--;
               } else if (dify >= 0) {
                  path[unitSlot][pathLen[unitSlot]] = 2;
                  sy++;
               } else {
                  path[unitSlot][pathLen[unitSlot]] = 1;
                  sy--;
               }
            } else if (dify >= 0 && (occupancy[sy + 1][sx] & 192) == 0) {
               path[unitSlot][pathLen[unitSlot]] = 2;
               sy++;
            } else if (dify < 0 && (occupancy[sy - 1][sx] & 192) == 0) {
               path[unitSlot][pathLen[unitSlot]] = 1;
               sy--;
            } else if (difx >= 0) {
               path[unitSlot][pathLen[unitSlot]] = 4;
               sx++;
            } else {
               path[unitSlot][pathLen[unitSlot]] = 3;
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
         chaseTargetSlot[unitSlot] = cityIdx;
         byte[][] arc = new byte[64][];
         short[][] cost = new short[64][];

         for (int i = 0; i < 64; i++) {
            arc[i] = new byte[4];
            cost[i] = new short[4];
         }

         byte vx = clampWindow(aiArmyX[unitSlot], playerArmyX[cityIdx], mapWidth);
         byte vy = clampWindow(aiArmyY[unitSlot], playerArmyY[cityIdx], mapHeight);
         byte guard = troopTypes[aiArmy[unitSlot]];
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
         byte s = (byte)(aiArmyX[unitSlot] - vx + (aiArmyY[unitSlot] - vy << 3));
         byte e = 0;
         byte difx = (byte)(playerArmyX[cityIdx] - aiArmyX[unitSlot]);
         byte dify = (byte)(playerArmyY[cityIdx] - aiArmyY[unitSlot]);
         if (Math.abs(difx) <= 6 && Math.abs(dify) <= 6) {
            e = (byte)(playerArmyX[cityIdx] - vx + (playerArmyY[cityIdx] - vy << 3));
         } else if (Math.abs(difx) >= Math.abs(dify)) {
            if (difx > 0) {
               e = (byte)(aiArmyX[unitSlot] + 6 - vx + (aiArmyY[unitSlot] + (6 * dify / difx) - vy << 3));
            } else if (difx < 0) {
               e = (byte)(aiArmyX[unitSlot] - 6 - vx + (aiArmyY[unitSlot] - (6 * dify / difx) - vy << 3));
            }
         } else if (dify > 0) {
            e = (byte)(aiArmyX[unitSlot] + (6 * difx / dify) - vx + (aiArmyY[unitSlot] + 6 - vy << 3));
         } else {
            e = (byte)(aiArmyX[unitSlot] - (6 * difx / dify) - vx + (aiArmyY[unitSlot] - 6 - vy << 3));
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
               path[unitSlot][i] = 1;
            } else if (from == walk + 8) {
               path[unitSlot][i] = 2;
            } else if (from == walk - 1) {
               path[unitSlot][i] = 3;
            } else if (from == walk + 1) {
               path[unitSlot][i] = 4;
            }
         }
      }
   }

   private void planMove(byte index, byte[] pos, byte[][] path, byte[] pathLen) {
      // A unit with any of the low 7 state bits set stays put (pos 0); otherwise it plans toward
      // target 0.
      if ((aiArmyStates[index] & 127) != 0) {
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
            if (aiMobility < 2) {
               break;
            }
            byte i = 0;

            while (i < playerArmySize) {
               // Only enemies at Manhattan distance exactly 1 whose playerArmyStates is not 1, 2 or 3 are
               // attacked; the attack ends the action at once.
               if ((playerArmyStates[i] <= 0 || playerArmyStates[i] >= 4)
                  && (byte) Math.abs(playerArmyX[i] - aiArmyX[index])
                        + (byte) Math.abs(playerArmyY[i] - aiArmyY[index])
                     == 1) {
                  aiMobility -= 2;

                  // Any exception while starting the fight is swallowed, but the 2 points are
                  // already spent.
                  try {
                     actingGeneral = playerArmy[i];
                     targetGeneral = aiArmy[index];
                     view.actorId = actingGeneral;
                     view.defender = targetGeneral;
                     battleTerrain = (byte)(occupancy[playerArmyY[i]][playerArmyX[i]] & 15);
                     view.mapResultCode = 2;
                     waitBattleMapInput();
                     phase = 3;
                  } catch (Exception e) {
                  }

                  break action;
               }
               i++;
            }

            switch (path[pathLen[index] - 1]) {
               case 1:
                  sx = aiArmyX[index];
                  sy = (byte)(aiArmyY[index] - 1);
                  break;
               case 2:
                  sx = aiArmyX[index];
                  sy = (byte)(aiArmyY[index] + 1);
                  break;
               case 3:
                  sx = (byte)(aiArmyX[index] - 1);
                  sy = aiArmyY[index];
                  break;
               case 4:
                  sx = (byte)(aiArmyX[index] + 1);
                  sy = aiArmyY[index];
            }

            byte stepCost = (byte)moveCost(occupancy[sy][sx], troopTypes[aiArmy[index]]);
            // If the step costs more than the points left, the unit stays and the step remains on
            // the path.
            if (aiMobility >= stepCost) {
               aiMobility -= stepCost;
               // Masking with 63 clears both top bits on the old cell; only 0x80 is set on the new
               // one.
               occupancy[aiArmyY[index]][aiArmyX[index]] = (byte)(occupancy[aiArmyY[index]][aiArmyX[index]] & 63);
               occupancy[sy][sx] = (byte)(occupancy[sy][sx] | 128);
               aiArmyX[index] = sx;
               aiArmyY[index] = sy;
               pathLen[index]--;
               // Stepped onto an ambush cell
               if ((occupancy[sy][sx] & 32) != 0) {
                  message = "中计谋十面埋伏";
                  view.mapResultCode = 100;
                  waitBattleMapInput();
                  phase = 0;
                  // Loss is half the unit's attack value plus nextRandom() % 100, raised to 200
                  // plus a fresh roll when below 200, and capped at the current value so it never
                  // goes negative; 600 gives 300 plus the roll, 150 loses all 150.
                  int shuai = soldiers[aiArmy[index]] / 2 + nextRandom() % 100;
                  if (shuai < 200) {
                     shuai = 200 + nextRandom() % 100;
                  }

                  if (shuai > soldiers[aiArmy[index]]) {
                     shuai = soldiers[aiArmy[index]];
                  }

                  soldiers[aiArmy[index]] -= (short)shuai;
               }
            }
            break;
         case 2:
            // Here path is a list of candidate enemy slots and pathLen[index] is its size; it must
            // be above 0 or the modulo fails.
            byte pick = path[nextRandom() % pathLen[index]];
            byte tactic;
            // A negative result from pickTactic means no tactic applies and no points are spent.
            if ((tactic = (byte)pickTactic(index, pick)) >= 0) {
               aiMobility -= tacticCost(tactic);
               if ((cost = computeStrike(aiArmy[index], playerArmy[pick], tactic, playerFood)) > 0) {
                  showEvent(cost, tactic);
                  int diff = soldiers[playerArmy[pick]];
                  applyEffect(playerArmy[pick], playerArmyStates, pick, index, cost, false);
                  // The score grows by how much the target's attack value actually fell.
                  experience[aiArmy[index]] = (short)(experience[aiArmy[index]] + (diff - soldiers[playerArmy[pick]]));
                  levelUpFromExperience(aiArmy[index]);
               } else {
                  message = "计策失败！";
               }

               view.mapResultCode = 100;
               waitBattleMapInput();
               phase = 0;
            }
            break;
         case 3:
            view.mapResultCode = 3;
            waitBattleMapInput();
            phase = 0;
            retreatComputerGeneral(aiArmy[index], pickComputerRetreatCity());
      }

      // Every action pauses 500 ms before the repaint so each step is visible.
      try {
         sleep(500L);
      } catch (Exception e) {
      }

      view.repaint();
   }

   private boolean reachedCity(byte unitSlot) {
      // A low-nibble value of 2 in the unit's own cell triggers view state 21.
      if ((occupancy[aiArmyY[unitSlot]][aiArmyX[unitSlot]] & 15) == 2) {
         view.mapResultCode = 21;
         waitBattleMapInput();
         return true;
      } else {
         return false;
      }
   }

	public byte[][] unitOrders;
	private boolean strikeHitsHome;

	/**
	 * The board has 7 rows by 16 columns and is indexed [y][x]. A cell counts as free only when
	 * bits 0x60 are clear; bit 0x80 marks the cells tested in planMoves.
	 */

	public boolean playerInitiated;
	public boolean siegeBattle;
	private boolean attackFlag;
	public byte playerMobility;

	public byte battleDay;
	private byte strikeCountdown;
	private byte strikeAttackerSide;
	private byte strikeAttackerSlot;
	private byte strikeTargetSide;
	private byte strikeTargetSlot;

	public boolean showPlayerCounters;
	private byte resumeSlot;

	private void playTurn()
	{
		// win is never set in this method. The loop leaves only by break or return.
		boolean win = false;
		do
		{
			if (phase == 0)
			{
				playerInitiated = true;
				battleDay++;
				showPlayerCounters = true;
				// Enemy initiative is recomputed only from round 2 onward.
				if (battleDay > 1)
					playerMobility = computeMobility(playerArmy, playerArmySize, playerArmyStates
									, playerMobility);
				waitBattleMapInput();
			}
			else if ((phase == 2) || (phase == 5) || (phase == 6))
			{
				phase = 0;
				waitBattleMapInput();
			}
			if (phase == 1)
			{
				// Phase 1 resumes the side's turn. Enemy statuses decay, action points are
				// recomputed, and the resume slot restarts at 0.
				phase = 0;
				decayStatus(playerArmy, playerArmySize, playerArmyStates);
				aiMobility = computeMobility(aiArmy, aiArmySize, aiArmyStates, aiMobility);
				showPlayerCounters = false;
				playerInitiated = false;
				resumeSlot = 0;
			}
			else
			{
				if ((phase == 2) || (phase == 4) || (phase == 5))
                                              return;
				if (phase == 6)
                                              return;
				if (phase == 3)
					phase = 0;
			}
			byte l = -1;
			movePhase:
			if (playerDefends)
			{
				if (mode == 1)
				{
					byte[] a = new byte[aiArmySize];
					byte[][] p = new byte[aiArmySize][];
					byte[] s = new byte[aiArmySize];
					// Passes repeat while the last pass changed aiMobility and at least 2
					// points remain. A pass that spends nothing leaves l equal to aiMobility,
					// which ends the loop instead of letting it spin.
					while (l != aiMobility)
					{
						if (aiMobility >= 2)
						{
							System.gc();

							l = aiMobility;
							// Only a and s are cleared each pass; p keeps the rows the planners
							// last stored.
							for (byte i = 0; i < aiArmySize; i++)
							{
								a[i] = 0;
								s[i] = 0;
							}
							if (!shouldComputerRetreat())
							planMove((byte) 0, a, p, s);
							else
								a[0] = 3;
							// Action 3 for slot 0 uploads the save and ends the battle with result
							// 5.
							if (a[0] == 3)
							{
								view.mapResultCode = 5;
								waitBattleMapInput();
								break;
							}

							// Slot 0 was planned above. The remaining slots with clear low five
							// state bits take action 3 when shouldUnitRetreat(i) holds, otherwise a
							// planned move.
							for (byte i = 1; i < aiArmySize; i++)
								if ((aiArmyStates[i] & 0x1F) == 0)
									if (shouldUnitRetreat(i))
									{
										a[i] = 3;
									}
									else
										planMove(i, a, p, s);
							for (byte i = 0; i < aiArmySize; i++)
							{
								System.gc();
								if ((aiArmyStates[i] & 0x1F) == 0)
								{
									executeAction(i, a[i], p[i], s);
									if (reachedCity(i))
									{
										phase = 4;
										break movePhase;
									}
									if (phase > 0)
									{
										// Records the slot after the one that raised phase. The
										// manual-mode loops start from resumeSlot, so a resumed
										// turn skips units that already acted. Phase 1 resets it
										// to 0.
										resumeSlot = ((byte) (i + 1));
										break movePhase;
									}
								}
							}
							System.gc();
						}
						else
							break;
					}
				}
				else if (mode == 2)
				{
					byte[] a = new byte[aiArmySize];
					byte[][] p = new byte[aiArmySize][];
					byte[] s = new byte[aiArmySize];
					aiTurnCount += 1;
					while ((l != aiMobility) && (aiMobility >= 2))
					{
						System.gc();
						l = aiMobility;
						for (byte i = 0; i < aiArmySize; i++)
						{
							a[i] = 0;
							s[i] = 0;
						}
						// aiTurnCount counts calls in this mode. For the first three, decideAction
						// fills the plan; from the fourth on, slot 0 goes through buildMoves and
						// falls back to planMove.
						if (aiTurnCount < 4)
							decideAction(a, p, s);
						else
						{
							if (!shouldComputerRetreat())
							{
								buildMoves((byte) 0, p, s);
								if (s[0] > 0)
									a[0] = 2;
								else
									planMove((byte) 0, a, p, s);
							}
							else
								a[0] = 3;
						}
						if (a[0] == 3)
						{
							view.mapResultCode = 5;
							waitBattleMapInput();
							break;
						}
						for (byte i = 1; i < aiArmySize; i++)
							if (((i == 0) && (aiTurnCount >= 4)) || ((i != 0)
										&& ((aiArmyStates[i] & 0x1F) == 0)))
											if ((i != 0) && (canRaid(i)))
											{
												a[i] = 3;
											}
											else
											{
												buildMoves(i, p, s);
												if (s[i] > 0)
													a[i] = 2;
												else
													planMove(i, a, p, s);
											}
						for (byte i = 0; i < aiArmySize; i++)
						{
							System.gc();
							if ((aiArmyStates[i] & 0x1F) == 0)
							{
								executeAction(i, a[i], p[i], s);
								if (reachedCity(i))
								{
									phase = 4;
									break movePhase;
								}
								if (phase > 0)
								{
									resumeSlot = ((byte) (i + 1));

									break movePhase;
								}
							}
						}
						System.gc();
					}
				}
			}
			else if (mode == 1)
			{
				byte[] a = new byte[aiArmySize];
				byte[][] p = new byte[aiArmySize][];
				byte[] s = new byte[aiArmySize];
				while ((l != aiMobility) && (aiMobility >= 2))
				{
					System.gc();
					l = aiMobility;
					for (byte i = 0; i < aiArmySize; i++)
					{
						a[i] = 0;
						s[i] = 0;
					}
					decideAction(a, p, s);
					if (a[0] == 3)
					{
						view.mapResultCode = 5;
						waitBattleMapInput();
						break movePhase;
					}
					for (byte i = 1; i < aiArmySize; i++)
						if ((aiArmyStates[i] & 0x1F) == 0)
							if (shouldUnitRetreat(i)){
								a[i] = 3;
							}
							else
								planMove(i, a, p, s);
					for (byte i = resumeSlot; i < aiArmySize; i++)
					{
						System.gc();
						if ((aiArmyStates[i] & 0x1F) == 0)
						{
							executeAction(i, a[i], p[i], s);
							if (phase > 0)
							{
								resumeSlot = ((byte) (i + 1));
								break movePhase;
							}
						}
					}
				}
				System.gc();
			}
			else if (mode == 2)
			{
				byte[] a = new byte[aiArmySize];
				byte[][] p = new byte[aiArmySize][];
				byte[] s = new byte[aiArmySize];
				while ((l != aiMobility) && (aiMobility >= 2))
				{
					System.gc();
					l = aiMobility;
					for (byte i = 0; i < aiArmySize; i++)
					{
						a[i] = 0;
						s[i] = 0;
					}
					decideAction(a, p, s);
					if (a[0] == 3)
					{
						view.mapResultCode = 5;
						waitBattleMapInput();
						break movePhase;
					}
					for (byte i = 1; i < aiArmySize; i++)
						if ((aiArmyStates[i] & 0x1F) == 0)
							if (canRaid(i))
							{
								a[i] = 3;
							}
						
							else if (force[playerArmy[0]] <= force[aiArmy[i]]
											&& soldiers[playerArmy[0]] <= soldiers[aiArmy[i]]
											&& intelligence[playerArmy[0]] < intelligence[aiArmy[i]])
							{
								planMove(i, a, p, s);
							}
							else
							{
								if (aiArmyStates[i] == 0)
								{
									// Nearest enemy within reach of the leader becomes this unit's target.
									int dis = 100;
									p[i] = new byte[1];
									for (byte j = 0; j < playerArmySize; j++)
									{
										if ((playerArmyStates[j] > 0) && (playerArmyStates[j] < 4))
											continue;
										int difx = Math.abs(aiArmyX[0] - playerArmyX[j]);
										int dify = Math.abs(aiArmyY[0] - playerArmyY[j]);
										if ((difx <= 3) && (dify <= 3))
										{
											s[i] = 1;
											difx = Math.abs(aiArmyX[i] - playerArmyX[j]);
											dify = Math.abs(aiArmyY[i] - playerArmyY[j]);
	
											// The board is 16 by 7, so Manhattan distance is at
											// most 21. The first enemy in reach always beats the
											// starting 100, so a[i] becomes 1 whenever s[i] does.
											if (dis > difx + dify)
											{
												dis = difx + dify;
												p[i][0] = j;
												a[i] = 1;
											}
										}
									}
	
									if (a[i] == 1)
									{
										computePath(i, p[i][0], a, p, s);
										// continue skips buildMoves below, so a targeted unit
										// never gets action 2 in this pass.
										continue;
									}
								}
								buildMoves(i, p, s);
								if (s[i] > 0)
									a[i] = 2;
							}
					for (byte i = resumeSlot; i < aiArmySize; i++)
					{
						System.gc();
						if ((aiArmyStates[i] & 0x1F) == 0)
						{
							executeAction(i, a[i], p[i], s);
							if (phase > 0)
							{
								resumeSlot = ((byte) (i + 1));

								break movePhase;
							}
						}
					}
				}
				System.gc();
			}
			if (phase == 3)
				break;
			decayStatus(aiArmy, aiArmySize, aiArmyStates);
			// For a positive weight, the drain per round is ceil(weight / 250): 1 gives 1, 250
			// gives 1, 251 gives 2, 500 gives 2. Java division truncates toward zero, so a weight
			// of 0 still drains 1.
			playerFood -= ((sumActiveSoldiers(playerArmy, playerArmySize, playerArmyStates) - 1)
							/ 250 + 1);
			if (playerFood <= 0)
			{
				playerFood = 0;
				view.mapResultCode = 7;
				waitBattleMapInput();
				break;
			}
			// This uses the same rounding for the other side.
			aiFood -= ((sumActiveSoldiers(aiArmy, aiArmySize, aiArmyStates) - 1) / 250 + 1);
			if (aiFood <= 0)
			{
				aiFood = 0;
				view.mapResultCode = 6;
				waitBattleMapInput();
				break;
			}
			// battleDay rises once per round at phase 0, so the 30th round ends the battle: result 22
			// (the city holds) when the player defends, 20 (the attacker withdraws) otherwise.
			if (battleDay == 30)
			{
				view.mapResultCode = (byte) (playerDefends ? 22 : 20);
				waitBattleMapInput();
				break;
			}
		}
		while (!win);
	}

	// True when side 1's leader already has stance 2, or side 0 is strong while side 1 is weak.
	private boolean hasDominance()
	{
		// The sums skip slot 0 and count only alive slots. For example, 120 + 100 + 90 = 310
		// against 80 gives true.
		short mySum = 0;
		short enemySum = 0;
		if (unitOrders[1][0] == 2)
			return true;
		for (int i = 1; i < homeUnits; i++)
			if (alive[0][i])
				mySum = ((short) (mySum + unitStrength[0][i]));
		for (int i = 1; i < awayUnits; i++)
			if (alive[1][i])
				enemySum = ((short) (enemySum + unitStrength[1][i]));
		if ((mySum > 300) && (enemySum < 100))
			return true;
		else
			return false;
	}

	private void chooseStance(int turn)
	{
		// This needs both dominance and turn 4 or later; then every side-1 slot gets stance 2.
		if ((hasDominance()) && (turn >= 4))
		{
			for (int i = 0; i < awayUnits; i++)
				unitOrders[1][i] = 2;
			return;
		}

		// The leader turns to stance 0 from turn 7 and holds 1 before that; all other slots get 0.
		if (turn >= 7)
			unitOrders[1][0] = 0;
		else
			unitOrders[1][0] = 1;
		for (int i = 1; i < awayUnits; i++)
			unitOrders[1][i] = 0;
	}

	private void planMoves(int turn)
	{
		if (siegeBattle)
		{
			if (playerInitiated)
			{
				if (mode == 1)
				{
					if ((!hasDominance()) || (turn < 4))
					{
						for (int i = 0; i < awayUnits; i++)
							unitOrders[1][i] = 1;
						return;
					}

					for (int i = 0; i < awayUnits; i++)
						unitOrders[1][i] = 2;
				}
				else if (mode == 2)
				{
					if ((hasDominance()) && (turn >= 4))
					{
						for (int i = 0; i < awayUnits; i++)
							unitOrders[1][i] = 2;
						return;
					}
					tryBattleTactic();
					for (byte i = 0; i < awayUnits; i++)
						unitOrders[1][i] = 1;
				}
			}
			else if (mode == 1)
			{
				chooseStance(turn);
			}
			else if (mode == 2)
			{
				if ((hasDominance()) && (turn >= 4))
				{
					for (int i = 0; i < awayUnits; i++)
						unitOrders[1][i] = 2;
					return;
				}
				tryBattleTactic();
				unitOrders[1][0] = 1;
				for (byte i = 1; i < awayUnits; i++)
					unitOrders[1][i] = 0;
			}
		}
		else if (mode == 1)
		{
			chooseStance(turn);
		}
		else if (mode == 2)
		{
			if ((hasDominance()) && (turn >= 4))
			{
				for (int i = 0; i < awayUnits; i++)
					unitOrders[1][i] = 2;
				return;
			}
			short homeForce = sumPower(true);
			short enemyForce = sumPower(false);
			tryBattleTactic();
			// Once attackFlag is true, this whole block is skipped, and the stances from the call
			// that set it stay as they are. Nothing in this method clears it.
			if (!attackFlag)
			{
				for (int i = 0; i < awayUnits; i++)
					unitOrders[1][i] = 1;
				if (enemyForce > homeForce)
				{
					attackFlag = true;
				}
				else
				{

					// Attack once a marked cell up to four steps from a side-0 unit holds a side-1 unit not in stance 2.
					threatScan:
					for (byte j = 1; j < homeUnits; j++)
						if (alive[0][j])
						{
							byte x = unitCol[0][j];
							byte y = unitRow[0][j];

							// Each distance is tested on its own; cells between the unit and the
							// marked cell are not checked. The bounds keep y in 0..6 and x in
							// 0..15, the board's size.
							for (byte dist = 1; dist < 5; dist = (byte) (dist + 1))
							{
								if ((y >= dist) && ((board[(y - dist)][x] & 0x80) != 0))
									for (byte k = 1; k < awayUnits; k++)
										if ((alive[1][k]) && (unitCol[1][k] == x)
														&& (unitRow[1][k] == y - dist))
										{
											// A stance-2 unit on the marked cell only ends the
											// search in this direction. The other directions and
											// distances are still scanned.
											if (unitKind[1][k] == 2) break;
											attackFlag = true;

											break threatScan;
										}

								if ((y + dist <= 6) && ((board[(y + dist)][x] & 0x80) != 0)) {
									for (byte k = 1; k < awayUnits; k++)
										if ((alive[1][k]) && (unitCol[1][k] == x) && (unitRow[1][k] == y + dist)) {
											if (unitKind[1][k] == 2) {
												break;
											}
											attackFlag = true;

											break threatScan;
										}
								}

								if ((x >= dist) && ((board[y][(x - dist)] & 0x80) != 0))
									for (byte k = 1; k < awayUnits; k = (byte) (k + 1))
										if ((alive[1][k]) && (unitCol[1][k] == x - dist) && (unitRow[1][k] == y)) {
											if (unitKind[1][k] == 2) {
												break;
											}
											attackFlag = true;

											break threatScan;
										}
								if ((x + dist <= 15) && ((board[y][(x + dist)] & 0x80) != 0)) {
									for (byte k = 1; k < awayUnits; k++)
										if ((alive[1][k]) && (unitCol[1][k] == x + dist) && (unitRow[1][k] == y)) {
											if (unitKind[1][k] == 2) {
												break;
											}
											attackFlag = true;

											break threatScan;
										}
								}
							}
						}
				}

				if (attackFlag)
					for (byte i = 1; i < awayUnits; i++)
						unitOrders[1][i] = 0;
			}
		}
	}

	// Step direction (0-3) for unit unitIdx of side 0 toward a free cell beside side 1's leader; -1 when none.
	private byte pickDirection(byte unitIdx)
	{
		byte leadX = unitCol[1][0];
		byte leadY = unitRow[1][0];
		byte curX = unitCol[0][unitIdx];
		byte curY = unitRow[0][unitIdx];
		int action = -1;

		// The target is the free cell right of the leader, unless the unit shares the leader's
		// row. Otherwise the code tries leadY - 1 first when the unit's row is at or past the
		// leader's, else leadY + 1 first, then the other row, then the left cell. If none is free,
		// the leader's own cell stays the target.
		if ((leadX < 15) && ((board[leadY][(leadX + 1)] & 0x60) == 0) && (curY - leadY != 0))
			leadX = (byte) (leadX + 1);
		else if (leadY - curY <= 0)
		{
			if ((leadY > 0) && ((board[(leadY - 1)][leadX] & 0x60) == 0))
				leadY = (byte) (leadY - 1);
			else if ((leadY < 6) && ((board[(leadY + 1)][leadX] & 0x60) == 0))
				leadY = (byte) (leadY + 1);
			else if ((leadX > 0) && ((board[leadY][(leadX - 1)] & 0x60) == 0)) leadX = (byte) (leadX - 1);
		}
		else if ((leadY < 6) && ((board[(leadY + 1)][leadX] & 0x60) == 0))
			leadY = (byte) (leadY + 1);
		else if ((leadY > 0) && ((board[(leadY - 1)][leadX] & 0x60) == 0))
			leadY = (byte) (leadY - 1);
		else if ((leadX > 0) && ((board[leadY][(leadX - 1)] & 0x60) == 0)) {
			leadX = (byte) (leadX - 1);
		}

		if ((curX < 15) && (leadX - curX > 0) && ((board[curY][(curX + 1)] & 0x60) == 0)) {
			// A step landing exactly on the target is only kept as a fallback. The vertical checks
			// below may still return a different direction first.
			if ((leadX == curX + 1) && (leadY == curY))
				action = 3;
			else
				return 3;
		}
		if ((curX > 0) && (leadX - curX < 0) && ((board[curY][(curX - 1)] & 0x60) == 0)) {
			if ((leadX == curX - 1) && (leadY == curY))
				action = 2;
			else
				return 2;
		}
		if ((curY < 6) && (leadY - curY > 0) && ((board[(curY + 1)][curX] & 0x60) == 0))
			return 1;
		if ((curY > 0) && (leadY - curY < 0) && ((board[(curY - 1)][curX] & 0x60) == 0))
			return 0;
		if (leadX - curX == 0) {
			if ((curX < 15) && (curX > 0) && ((board[curY][(curX + 1)] & 0x60) == 0) && (board[curY][(curX - 1)] == 0))
				return (byte) (nextRandom() % 2 + 2);
			if ((curX < 15) && ((board[curY][(curX + 1)] & 0x60) == 0))
				return 3;
			if ((curX > 0) && ((board[curY][(curX - 1)] & 0x60) == 0))
				return 2;
		}
		if (leadY - curY == 0) {
			if ((curY < 6) && (curY > 0) && ((board[(curY + 1)][curX] & 0x60) == 0) && ((board[(curY - 1)][curX] & 0x60) == 0))
				return (byte) (nextRandom() % 2);
			if ((curY < 6) && ((board[(curY + 1)][curX] & 0x60) == 0))
				return 1;
			if ((curY > 0) && ((board[(curY - 1)][curX] & 0x60) == 0))
				return 0;
		}
		return (byte) action;
	}

	/**
	 * Codes 0-3 are as returned by pickDirection. Any other value, including -1, does nothing.
	 */
	private void moveInDirection(byte side, byte slot, byte dir)
	{
		switch (dir)
		{
			case 0:
				moveUp(side, slot);
				break;
			case 1:
				moveDown(side, slot);
				break;
			case 2:
				moveLeft(side, slot);
				break;
			case 3:
				moveRight(side, slot);
		}
	}

	/**
	 * This only stores the route in the saved fields and starts strikeCountdown at 6; nothing moves
	 * here.
	 */
	private void setMoveRoute(byte unit, byte events, byte fromPos, byte toPos, boolean endTurnAfter)
	{
		strikeAttackerSide = unit;
		strikeAttackerSlot = events;
		strikeTargetSide = fromPos;
		strikeTargetSlot = toPos;
		strikeHitsHome = endTurnAfter;
		strikeCountdown = 6;
	}

    /**
     * Per-unit state lives in parallel arrays. Index [0] is the home side (homeUnits entries) and [1]
     * is the away side (awayUnits entries). A unit sits at board[unitRow][unitCol], with the first
     * index 0..6 and the second 0..15.
     */
    public byte battleEventCode;
    public byte eventEnergyLoss;
    public short homeDuelAttack;
    public short homeDuelDefense;
    public short awayDuelAttack;
    public short awayDuelDefense;
    public boolean duelRewardEligible;
    private byte weaponMatchup;

    // Directions 0 and 1 step along the board's first index, 2 and 3 along its second.
    private synchronized void stepUnit(byte unit, byte direction, boolean isEnemy) {
        byte row = 0;
        byte col = 0;
        if (isEnemy) {
            row = this.unitCol[1][unit];
            col = this.unitRow[1][unit];
        } else {
            row = this.unitCol[0][unit];
            col = this.unitRow[0][unit];
        }
        switch (direction) {
            case 0:
                --col;
                break;
            case 1:
                ++col;
                break;
            case 2:
                --row;
                break;
            case 3:
                ++row;
                break;
            default:
                break;
        }

        if (isEnemy) {
            for (byte enemy = 0; enemy < this.homeUnits; ++enemy) {
                if (this.unitCol[0][enemy] == row && this.unitRow[0][enemy] == col) {
                    this.setMoveRoute((byte) 1, unit, (byte) 0, enemy, isEnemy);
                }
            }
        } else {
            for (byte enemy = 0; enemy < this.awayUnits; ++enemy) {
                if (this.unitCol[1][enemy] == row && this.unitRow[1][enemy] == col) {
                    this.setMoveRoute((byte) 0, unit, (byte) 1, enemy, isEnemy);
                }
            }
        }
    }

    private synchronized void moveUnitTowards(byte id, byte direction, boolean side) {
        byte maxStep = 5;
        byte row = 0;
        byte col = 0;
        // board cell flag: 64 marks targets for side 1, 128 for side 0
        int mask = 0;
        if (side) {
            row = this.unitCol[1][id];
            col = this.unitRow[1][id];
            mask = 64;
            // Testing the high nibble against 48 means it equals 3. In that case the scan reaches
            // 6 cells instead of 4.
            if ((this.awayTactic & 240) == 48) {
                maxStep = 7;
            }
        } else {
            row = this.unitCol[0][id];
            col = this.unitRow[0][id];
            mask = 128;
            if ((this.homeTactic & 240) == 48) {
                maxStep = 7;
            }
        }

        switch (direction) {
            case 0:
                // Only the first flagged cell within range is taken. If none is found, the
                // position stays put and the animation and the matching below use the unchanged
                // cell.
                for (byte days = 1; days < maxStep; ++days) {
                    if (col - days >= 0 && (this.board[col - days][row] & mask) != 0) {
                        col = (byte) (col - days);
                        break;
                    }
                }
                break;
            case 1:
                for (byte days = 1; days < maxStep; ++days) {
                    if (col + days <= 6 && (this.board[col + days][row] & mask) != 0) {
                        col = (byte) (col + days);
                        break;
                    }
                }
                break;
            case 2:
                for (byte days = 1; days < maxStep; ++days) {
                    if (row - days >= 0 && (this.board[col][row - days] & mask) != 0) {
                        row = (byte) (row - days);
                        break;
                    }
                }
                break;
            case 3:
                for (byte days = 1; days < maxStep; ++days) {
                    if (row + days <= 15 && (this.board[col][row + days] & mask) != 0) {
                        row = (byte) (row + days);
                        break;
                    }
                }
                break;
            default:
                break;
        }

        if (side) {
            // The old position is passed before the new one, and the side flag is inverted for the
            // view.
            this.view.setMoveRoute(this.unitCol[1][id], this.unitRow[1][id], row, col, !side);

            for (byte enemy = 0; enemy < this.homeUnits; ++enemy) {
                if (this.unitCol[0][enemy] == row && this.unitRow[0][enemy] == col) {
                    this.setMoveRoute((byte) 1, id, (byte) 0, enemy, side);
                }
            }
        } else {
            this.view.setMoveRoute(this.unitCol[0][id], this.unitRow[0][id], row, col, !side);

            for (byte enemy = 0; enemy < this.awayUnits; ++enemy) {
                if (this.unitCol[1][enemy] == row && this.unitRow[1][enemy] == col) {
                    this.setMoveRoute((byte) 0, id, (byte) 1, enemy, side);
                }
            }
        }
    }

    private boolean tryApproachTarget(byte id) {
        byte maxStep = 0;
        byte[] dirs;
        byte days;
        if (!this.alive[1][id]) {
            return false;
        } else {
            int i;
            switch (this.unitKind[1][id]) {
                case 0:
                case 1:
                case 3:
                    dirs = new byte[4];
                    i = 0;
                    if (this.unitRow[1][id] > 0 && (this.board[this.unitRow[1][id] - 1][this.unitCol[1][id]] & 64) != 0) {
                        ++i;
                        // This is the first direction checked, so slot 0 is the next free slot and
                        // i becomes 1.
                        dirs[0] = 0;
                    }

                    if (this.unitRow[1][id] < 6 && (this.board[this.unitRow[1][id] + 1][this.unitCol[1][id]] & 64) != 0) {
                        dirs[i++] = 1;
                    }

                    if (this.unitCol[1][id] > 0 && (this.board[this.unitRow[1][id]][this.unitCol[1][id] - 1] & 64) != 0) {
                        dirs[i++] = 2;
                    }

                    if (this.unitCol[1][id] < 15 && (this.board[this.unitRow[1][id]][this.unitCol[1][id] + 1] & 64) != 0) {
                        dirs[i++] = 3;
                    }

                    if (i == 0) {
                        return false;
                    }

                    // The remainder of nextRandom() by i chooses among the i flagged
                    // neighbours.
                    days = dirs[this.nextRandom() % i];
                    this.stepUnit(id, days, true);
                    return true;
                case 2:
                    dirs = new byte[4];
                    i = 0;
                    maxStep = 5;
                    if ((this.awayTactic & 240) == 48) {
                        maxStep = 7;
                    }

                    // The unitRow >= days bound keeps the index at 0 or above while the scan
                    // runs toward column 0.
                    for (days = 1; days < maxStep && this.unitRow[1][id] >= days; ++days) {
                        if ((this.board[this.unitRow[1][id] - days][this.unitCol[1][id]] & 64) != 0) {
                            ++i;
                            dirs[0] = 0;
                            break;
                        }
                    }

                    for (days = 1; days < maxStep && this.unitRow[1][id] + days <= 6; ++days) {
                        if ((this.board[this.unitRow[1][id] + days][this.unitCol[1][id]] & 64) != 0) {
                            dirs[i++] = 1;
                            break;
                        }
                    }

                    for (days = 1; days < maxStep && this.unitCol[1][id] >= days; ++days) {
                        if ((this.board[this.unitRow[1][id]][this.unitCol[1][id] - days] & 64) != 0) {
                            dirs[i++] = 2;
                            break;
                        }
                    }

                    for (days = 1; days < maxStep && this.unitCol[1][id] + days <= 15; ++days) {
                        if ((this.board[this.unitRow[1][id]][this.unitCol[1][id] + days] & 64) != 0) {
                            dirs[i++] = 3;
                            break;
                        }
                    }

                    if (i == 0) {
                        return false;
                    }

                    days = dirs[this.nextRandom() % i];
                    this.moveUnitTowards(id, days, true);
                    return true;
                default:
                    return false;
            }
        }
    }

    private boolean planUnitMove(byte id) {
        if (!this.alive[1][id]) {
            return false;
        } else {
            switch (this.unitOrders[1][id]) {
                case 0:
                    if (!this.alive[1][id]) {
                        return false;
                    }

                    // Action type 0 chases unit 0 of side 0. The target cell is shifted to a
                    // neighbour that has neither the 128 nor the 32 flag, since 160 = 128|32.
                    byte targetRow0 = this.unitCol[0][0];
                    byte targetCol0 = this.unitRow[0][0];
                    byte row = this.unitCol[1][id];
                    byte col = this.unitRow[1][id];
                    byte fallbackDir = -1;
                    if (targetRow0 > 0 && (this.board[targetCol0][targetRow0 - 1] & 160) == 0 && targetCol0 - col != 0) {
                        --targetRow0;
                    } else if (targetCol0 - col > 0) {
                        if (targetCol0 < 6 && (this.board[targetCol0 + 1][targetRow0] & 160) == 0) {
                            ++targetCol0;
                        } else if (targetCol0 > 0 && (this.board[targetCol0 - 1][targetRow0] & 160) == 0) {
                            --targetCol0;
                        } else if (targetRow0 < 15 && (this.board[targetCol0][targetRow0 + 1] & 160) == 0) {
                            ++targetRow0;
                        }
                    } else if (targetCol0 > 0 && (this.board[targetCol0 - 1][targetRow0] & 160) == 0) {
                        --targetCol0;
                    } else if (targetCol0 < 6 && (this.board[targetCol0 + 1][targetRow0] & 160) == 0) {
                        ++targetCol0;
                    } else if (targetRow0 < 15 && (this.board[targetCol0][targetRow0 + 1] & 160) == 0) {
                        ++targetRow0;
                    }

                    byte dir;
                    chooseDir: {
                        // Moves along the second index toward the target are preferred. A step
                        // that would land exactly on the target cell is only kept as fallbackDir,
                        // and checking continues.
                        if (row < 15 && targetRow0 - row > 0 && (this.board[col][row + 1] & 160) == 0) {
                            if (targetRow0 != row + 1 || targetCol0 != col) {
                                dir = 3;
                                break chooseDir;
                            }
                            fallbackDir = 3;
                        }

                        if (row > 0 && targetRow0 - row < 0 && (this.board[col][row - 1] & 160) == 0) {
                            if (targetRow0 != row - 1 || targetCol0 != col) {
                                dir = 2;
                                break chooseDir;
                            }
                            fallbackDir = 2;
                        }

                        if (col < 6 && targetCol0 - col > 0 && (this.board[col + 1][row] & 160) == 0) {
                            dir = 1;
                        } else if (col > 0 && targetCol0 - col < 0 && (this.board[col - 1][row] & 160) == 0) {
                            dir = 0;
                        } else {
                            if (targetRow0 - row == 0) {
                                // This branch needs the cell at row+1 to be free of 128/32 and the
                                // cell at row-1 to be entirely zero. If both hold, direction 2 or
                                // 3 is picked at random.
                                if (row < 15 && row > 0 && (this.board[col][row + 1] & 160) == 0 && this.board[col][row - 1] == 0) {
                                    dir = (byte) (this.nextRandom() % 2 + 2);
                                    break chooseDir;
                                }
                                if (row < 15 && (this.board[col][row + 1] & 160) == 0) {
                                    dir = 3;
                                    break chooseDir;
                                }
                                if (row > 0 && (this.board[col][row - 1] & 160) == 0) {
                                    dir = 2;
                                    break chooseDir;
                                }
                            }
                            if (targetCol0 - col == 0) {
                                if (col > 0 && col < 6 && (this.board[col + 1][row] & 160) == 0 && (this.board[col - 1][row] & 160) == 0) {
                                    dir = (byte) (this.nextRandom() % 2);
                                } else if (col < 6 && (this.board[col + 1][row] & 160) == 0) {
                                    dir = 1;
                                } else if (col > 0 && (this.board[col - 1][row] & 160) == 0) {
                                    dir = 0;
                                } else {
                                    // If no free neighbour exists, dir falls back to the direction
                                    // toward the target cell, or -1 when none was recorded.
                                    dir = fallbackDir;
                                }
                            } else {
                                dir = fallbackDir;
                            }
                        }
                    }

                    // unitFacing keeps its previous value when no direction was found.
                    if (dir >= 0) {
                        this.unitFacing[1][id] = dir;
                    }

                    byte dir2;
                    byte[] dirs;
                    int count;
                    switch (this.unitKind[1][id]) {
                        case 0:
                        case 1:
                        case 3:
                            dir2 = dir;
                            dirs = new byte[4];
                            count = 0;
                            if (this.unitRow[1][id] > 0 && (this.board[this.unitRow[1][id] - 1][this.unitCol[1][id]] & 64) != 0) {
                                // A flagged neighbour in the chosen direction is taken at once.
                                // For type 0, a neighbour that is unit 0 of side 0 is taken even
                                // when it lies off dir.
                                if (dir == 0 || this.unitKind[1][id] == 0 && this.unitCol[0][0] == this.unitCol[1][id] && this.unitRow[0][0] == this.unitRow[1][id] - 1) {
                                    dir2 = 0;
                                    // This break leaves the inner switch with dir2 set, so
                                    // stepUnit below is called with it.
                                    break;
                                }

                                ++count;
                                dirs[0] = 0;
                            }

                            if (this.unitRow[1][id] < 6 && (this.board[this.unitRow[1][id] + 1][this.unitCol[1][id]] & 64) != 0) {
                                if (dir == 1 || this.unitKind[1][id] == 0 && this.unitCol[0][0] == this.unitCol[1][id] && this.unitRow[0][0] == this.unitRow[1][id] + 1) {
                                    dir2 = 1;
                                    break;
                                }

                                dirs[count++] = 1;
                            }

                            if (this.unitCol[1][id] > 0 && (this.board[this.unitRow[1][id]][this.unitCol[1][id] - 1] & 64) != 0) {
                                if (dir == 2 || this.unitKind[1][id] == 0 && this.unitCol[0][0] == this.unitCol[1][id] - 1 && this.unitRow[0][0] == this.unitRow[1][id]) {
                                    dir2 = 2;
                                    break;
                                }

                                dirs[count++] = 2;
                            }

                            if (this.unitCol[1][id] < 15 && (this.board[this.unitRow[1][id]][this.unitCol[1][id] + 1] & 64) != 0) {
                                if (dir == 3 || this.unitKind[1][id] == 0 && this.unitCol[0][0] == this.unitCol[1][id] + 1 && this.unitRow[0][0] == this.unitRow[1][id]) {
                                    dir2 = 3;
                                    break;
                                }

                                dirs[count++] = 3;
                            }

                            // Here remainders 3..9 (seven of ten) pick a random flagged neighbour.
                            // Otherwise, or with no candidates, dir2 becomes -1 and the unit acts
                            // by dir. When dir is -1, any candidate is taken.
                            if (count > 0 && (dir == -1 || this.nextRandom() % 10 >= 3)) {
                                dir2 = dirs[this.nextRandom() % count];
                            } else {
                                dir2 = -1;
                            }
                            break;
                        case 2:
                            dir2 = dir;
                            dirs = new byte[4];
                            count = 0;
                            int actionStep = 5;
                            if (this.unitRow[1][id] > 0 && (this.board[this.unitRow[1][id] - 1][this.unitCol[1][id]] & 64) != 0 && dir == 0) {
                                dir2 = 0;
                            } else if (this.unitRow[1][id] < 6 && (this.board[this.unitRow[1][id] + 1][this.unitCol[1][id]] & 64) != 0 && dir == 1) {
                                dir2 = 1;
                            } else if (this.unitCol[1][id] > 0 && (this.board[this.unitRow[1][id]][this.unitCol[1][id] - 1] & 64) != 0 && dir == 2) {
                                dir2 = 2;
                            } else if (this.unitCol[1][id] < 15 && (this.board[this.unitRow[1][id]][this.unitCol[1][id] + 1] & 64) != 0 && dir == 3) {
                                dir2 = 3;
                            } else {
                                if ((this.awayTactic & 240) == 48) {
                                    actionStep = 7;
                                }

                                for (int step = 1; step < actionStep && this.unitRow[1][id] >= step; ++step) {
                                    if ((this.board[this.unitRow[1][id] - step][this.unitCol[1][id]] & 64) != 0) {
                                        ++count;
                                        dirs[0] = 0;
                                        break;
                                    }
                                }

                                for (int step = 1; step < actionStep && this.unitRow[1][id] + step <= 6; ++step) {
                                    if ((this.board[this.unitRow[1][id] + step][this.unitCol[1][id]] & 64) != 0) {
                                        dirs[count++] = 1;
                                        break;
                                    }
                                }

                                for (int step = 1; step < actionStep && this.unitCol[1][id] >= step; ++step) {
                                    if ((this.board[this.unitRow[1][id]][this.unitCol[1][id] - step] & 64) != 0) {
                                        dirs[count++] = 2;
                                        break;
                                    }
                                }

                                for (int step = 1; step < actionStep && this.unitCol[1][id] + step <= 15; ++step) {
                                    if ((this.board[this.unitRow[1][id]][this.unitCol[1][id] + step] & 64) != 0) {
                                        dirs[count++] = 3;
                                        break;
                                    }
                                }

                                // The ranged type uses remainders 2..9, eight of ten, before
                                // taking a random target found by the scan.
                                if (count > 0 && (dir == -1 || this.nextRandom() % 10 >= 2)) {
                                    dir2 = dirs[this.nextRandom() % count];
                                } else {
                                    dir2 = -1;
                                }
                            }

                            if (dir2 >= 0) {
                                this.moveUnitTowards(id, dir2, true);
                            } else {
                                // With neither a target nor a direction, the unit does nothing and
                                // false is returned.
                                if (dir < 0) {
                                    return false;
                                }

                                this.moveInDirection((byte) 1, id, dir);
                            }

                            return true;
                        default:
                            return false;
                    }

                    if (dir2 >= 0) {
                        this.stepUnit(id, dir2, true);
                    } else {
                        if (dir < 0) {
                            return false;
                        }

                        this.moveInDirection((byte) 1, id, dir);
                    }

                    return true;
                case 1:
                    return this.tryApproachTarget(id);
                case 2:
                    // The row < 15 test must come first so that row + 1 stays inside the board's
                    // second dimension. Any of the 128, 64 or 32 flags below blocks the unit.
                    if (this.unitCol[1][id] < 15 && (this.board[this.unitRow[1][id]][this.unitCol[1][id] + 1] & 224) != 0) {
                        return false;
                    } else if (this.unitCol[1][id] == 15) {
                        // The mask 50 (32|16|2) clears the 64 and 128 flags, along with every bit
                        // outside it, in the cell being left. The unit then stops marking that
                        // cell.
                        this.board[this.unitRow[1][id]][this.unitCol[1][id]] = (byte) (this.board[this.unitRow[1][id]][this.unitCol[1][id]] & 50);
                        // Setting -1 in both coordinates never equals a board position, so the
                        // position loops in stepUnit and moveUnitTowards no longer match this
                        // unit.
                        this.unitCol[1][id] = -1;
                        this.unitRow[1][id] = -1;
                        this.alive[1][id] = false;
                        return true;
                    } else {
                        this.moveRight((byte) 1, id);
                        return true;
                    }
                default:
                    return false;
            }
        }
    }

    private void drainLeaderEnergy() {
        if (!this.alive[0][0]) {
            if (this.energy[this.actingGeneral] <= 0) {
                // Once the home leader is down, the target's energy is drained. Code 2 means that
                // energy is already exhausted and code 6 means drain continues.
                this.battleEventCode = 2;
            } else {
                this.battleEventCode = 6;
                // Remainders 2..9 cause a drain. Otherwise eventEnergyLoss keeps its last value and
                // energy is unchanged.
                if (this.nextRandom() % 10 > 1) {
                    // For a non-negative remainder the amount is 2..13.
                    this.eventEnergyLoss = (byte) (this.nextRandom() % 12 + 2);
                    // The roll is clamped so energy ends at exactly 0, never below, and the code
                    // switches to the exhausted value.
                    if (this.eventEnergyLoss >= this.energy[this.actingGeneral]) {
                        this.eventEnergyLoss = this.energy[this.actingGeneral];
                        this.battleEventCode = 2;
                    }

                    this.energy[this.actingGeneral] = (byte) (this.energy[this.actingGeneral] - this.eventEnergyLoss);
                }
            }
        } else if (!this.alive[1][0]) {
            if (this.energy[this.targetGeneral] <= 0) {
                this.battleEventCode = 1;
            } else {
                this.battleEventCode = 5;
                if (this.nextRandom() % 10 > 1) {
                    this.eventEnergyLoss = (byte) (this.nextRandom() % 12 + 2);
                    if (this.eventEnergyLoss >= this.energy[this.targetGeneral]) {
                        this.eventEnergyLoss = this.energy[this.targetGeneral];
                        this.battleEventCode = 1;
                    }

                    this.energy[this.targetGeneral] = (byte) (this.energy[this.targetGeneral] - this.eventEnergyLoss);
                }
            }
        }

    }

    public final boolean rollHit(short source, short target) {
        int versus = (this.force[source] - this.force[target]) / 20;
        // random.nextInt() may be negative, so the Java remainder here ranges from -9 to 9, not 0
        // to 9. The integer division truncates toward zero: attack points 100 against 60 give
        // versus 2, which hits when the remainder is below 7. A gap under 20 gives versus 0.
        return this.random.nextInt() % 10 < versus + 5;
    }

    private void updateBattleStats() {
        // Each stat is the attack points plus a percentage from bonusPercents, truncated by
        // integer division. For example, 80 points with index 3 (18%) gives 80 + 1440/100 = 94.
        // weapons and mounts must stay within 0..31, the table's length.
        this.homeDuelAttack = (short) (this.force[this.actingGeneral] + this.force[this.actingGeneral] * this.bonusPercents[this.weapons[this.actingGeneral]] / 100);
        this.homeDuelDefense = (short) (this.force[this.actingGeneral] + this.force[this.actingGeneral] * this.bonusPercents[this.mounts[this.actingGeneral]] / 100);
        this.awayDuelAttack = (short) (this.force[this.targetGeneral] + this.force[this.targetGeneral] * this.bonusPercents[this.weapons[this.targetGeneral]] / 100);
        this.awayDuelDefense = (short) (this.force[this.targetGeneral] + this.force[this.targetGeneral] * this.bonusPercents[this.mounts[this.targetGeneral]] / 100);

        int diff;
        // weapons/8 picks one of the four blocks of eight entries in bonusPercents. The same block
        // gives 0, neighbouring blocks give -1, and blocks two or more apart give 1.
        if ((diff = this.weapons[this.actingGeneral] / 8 - this.weapons[this.targetGeneral] / 8) == 0) {
            this.weaponMatchup = 0;
        } else if (diff == -1 || diff == 1) {
            this.weaponMatchup = -1;
        } else {
            this.weaponMatchup = 1;
        }

        // This is cleared first so duelRewardEligible only reflects the units compared in this call.
        this.duelRewardEligible = false;
        if (this.targetGeneral == 61) {
            if (this.generalLevels[this.actingGeneral] <= 3 && this.energy[this.targetGeneral] == this.maxEnergy[this.targetGeneral]) {
                this.duelRewardEligible = true;
            }
        } else if (this.targetGeneral == 4 || this.targetGeneral == 24 || this.targetGeneral == 30 || this.targetGeneral == 40 || this.targetGeneral == 69) {
            if (this.energy[this.targetGeneral] == this.maxEnergy[this.targetGeneral]) {
                this.duelRewardEligible = true;
            }
        } else if (this.targetGeneral == 1) {
            this.duelRewardEligible = true;
        }

    }

    public final void orderRetreat(boolean enemies) {
        int i;
        if (enemies) {
            for (i = 0; i < this.awayUnits; ++i) {
                // For side 1, type 2 routes units into the planUnitMove branch that walks them
                // down the second index and off the board at 15.
                this.unitOrders[1][i] = 2;
            }
        } else {
            this.unitOrders[0][0] = 2;

            // Only the first four kindOrders entries are reset, along with home unit 0, and no
            // other home unit.
            for (i = 0; i < 4; ++i) {
                this.kindOrders[i] = 2;
            }
        }

    }

    /**
     * Runs battles on its own thread. Its public fields are shared with the BattleCanvas in view.
     * Per-side grids are indexed [side][slot]. Side 0 is the unit at actingGeneral and side 1 the one at
     * targetGeneral. Slot 0 is the side's leader, whose health is in energy, and slots 1 and up are
     * troops, whose strength is in unitStrength.
     */
    /**
     * Seven rows by sixteen columns, read as board[y][x] with y 0..6 and x 0..15. Every bounds
     * test below (y < 6, x < 15, targetY > 6) depends on these sizes. A unit may only step into a
     * cell with bit 0x80 set. Bit 0x40 is what is counted around the enemy leader. Any of 0xe0
     * counts as blocked when retreating.
     */
    public byte homeTacticPoints;
    private byte awayTacticPoints;
    /**
     * x column of each [side][slot] unit; -1 once the unit has left the board or died as a troop.
     */
    /**
     * y row of each [side][slot] unit, kept in step with unitCol; -1 means off the board.
     */
    public byte fieldPanelState;
    public byte homeBlastTimer;
    private byte awayBlastTimer;
    private byte homeTurnSlot;
    private byte awayTurnSlot;
    private byte slotActionCount;
    private int fieldRound;
    private boolean actionDone;
    private byte turnSide;
    private int tacticTickRound;
    private byte bestLevel;
    private byte idleTicks;

    // Runs one battle: waits for the start, then lets both sides take turns
    // until the battle ends.
    private void runBattle() {
        // Every wait loop below ends only when phase turns positive, so phase is cleared before
        // each loop starts.
        phase = 0;
        siegeBattle = false;
        // Troop slots come from attack strength: one slot per started 100 points, plus the leader
        // slot. Attack 0 gives 1, 100 gives 2, 101 gives 3, and 250 gives 4.
        if (soldiers[actingGeneral] == 0) {
            homeUnits = 1;
        } else {
            homeUnits = (byte) ((soldiers[actingGeneral] - 1) / 100 + 2);
        }
        if (soldiers[targetGeneral] == 0) {
            awayUnits = 1;
        } else {
            awayUnits = (byte) ((soldiers[targetGeneral] - 1) / 100 + 2);
        }
        // Clears only the first boardHeight rows and boardColumns columns. These must not exceed 7 and
        // 16.
        for (byte column = 0; column < boardColumns; column++) {
            for (byte row = 0; row < boardHeight; row++) {
                board[row][column] = 0;
            }
        }
        for (byte i = 0; i < 4; i++) {
            kindOrders[i] = 0;
        }

        // Mode 2 writes a fixed layout over the cleared cells. The layout with a save and the one
        // without are mirror images under x ↔ 15 − x; for example, column 11 maps to column 4 and
        // column 6 to column 9.
        if (battleTerrain == 2) {
            if (playerInitiated) {
                board[0][11] = 0x20;
                board[6][11] = 0x20;
                board[1][11] = 0x20;
                board[5][11] = 0x20;
                board[3][9] = 0x20;
                board[0][6] = 0x02;
                board[1][10] = 0x10;
                board[6][6] = 0x02;
                board[5][10] = 0x10;
                for (byte column = 6; column < 10; column++) {
                    board[1][column] = 0x20;
                    board[5][column] = 0x20;
                }
            } else {
                board[0][4] = 0x20;
                board[6][4] = 0x20;
                board[1][4] = 0x20;
                board[5][4] = 0x20;
                board[6][4] = 0x20;
                board[3][6] = 0x20;
                board[0][9] = 0x02;
                board[1][5] = 0x10;
                board[6][9] = 0x02;
                board[5][5] = 0x10;
                for (byte column = 6; column < 10; column++) {
                    board[1][column] = 0x20;
                    board[5][column] = 0x20;
                }
                // Without a save, every unit kind uses action type 1, which is a random move with
                // no preferred direction.
                for (byte i = 0; i < 4; i++) {
                    kindOrders[i] = 1;
                }
            }
            siegeBattle = true;
        }

        // 13 percent of intelligence, truncated. For example, 50 gives 6.
        homeTacticPoints = (byte) (intelligence[actingGeneral] * 0xd / 100);
        awayTacticPoints = (byte) (intelligence[targetGeneral] * 0xd / 100);
        battleEventCode = 0;
        homeTactic = 0;
        awayTactic = 0;
        eventEnergyLoss = 0;
        fieldPanelState = 0;
        orderCursor = 0;
        homeBlastTimer = 0;
        awayBlastTimer = 0;
        strikeHitsHome = false;
        for (byte i = 0; i < 4; i++) {
            homeKindTotals[i] = 0;
            awayKindTotals[i] = 0;
        }

        // Setup wait: frames run every 100 ms until phase turns positive.
        view.setScreen((byte) 21);
        view.actionState = 1;
        view.battleEventShown = false;
        long frameStart = System.currentTimeMillis();
        do {
            // Keys are handled before the phase test, so a change to phase made while handling
            // keys ends the loop in that frame, without another sleep.
            if (view.keyAction != 0) {
                view.handleFieldBattleKeys();
                view.keyAction = 0;
            }
            if (phase > 0) {
                break;
            }
            long elapsed;
            // Sleeps only for what is left of the 100 ms frame. An interrupted sleep is ignored
            // and the frame simply runs early.
            if ((elapsed = System.currentTimeMillis() - frameStart) < 100L) {
                try {
                    synchronized (this) {
                        Thread.sleep(100L - elapsed);
                    }
                } catch (Exception exception) {
                }
            }
            view.repaint();
            frameStart = System.currentTimeMillis();
        } while (true);

        // Cleared so the value that ended the setup wait does not end the battle loop at once.
        phase = 0;
        do {
            attackFlag = false;
            // phase is 0 only at the first pass, which resets the turn state. Returning from the
            // result screen arrives with phase positive, so the battle resumes where it stopped.
            if (phase == 0) {
                view.boardScrollX = 0;
                slotActionCount = 0;
                fieldRound = 0;
                turnSide = 0;
                tacticTickRound = 0;
                bestLevel = 0;
                // The cycle starts at slot 1 so that the leader in slot 0 acts last. With no
                // troops, the leader is the only slot.
                if (homeUnits > 1) {
                    homeTurnSlot = 1;
                } else {
                    homeTurnSlot = 0;
                }
                if (awayUnits > 1) {
                    awayTurnSlot = 1;
                } else {
                    awayTurnSlot = 0;
                }
                idleTicks = 0;
                planMoves(fieldRound);
            } else {
                phase = 0;
            }
            // Battle loop: ticks every 50 ms until phase turns positive.
            long tickStart = System.currentTimeMillis();
            do {
                if (phase > 0) {
                    break;
                }
                if (view.keyAction != 0) {
                    view.handleFieldBattleKeys();
                    view.keyAction = 0;
                }
                long elapsed;
                if ((elapsed = System.currentTimeMillis() - tickStart) < 50L) {
                    try {
                        synchronized (this) {
                            Thread.sleep(50L - elapsed);
                        }
                    } catch (Exception exception) {
                    }
                }
                view.repaint();
                tickStart = System.currentTimeMillis();
                // Turn logic is frozen while fieldPanelState is 2 or battleEventCode is positive.
                if (fieldPanelState != 2) {
                    if (battleEventCode <= 0) {
                        // The low nibble of homeTactic is a countdown. The high nibble selects an
                        // effect: 0x10 changes how the enemy leader moves, and 0x30 widens scans
                        // to 7. tacticTickRound records the round in which the countdown was first seen.
                        // Each later round, as long as homeUnits is still at least bestLevel,
                        // takes one off the nibble. When the nibble reaches 0, the whole byte is
                        // cleared, high nibble included.
                        if (homeTactic != 0) {
                            if (tacticTickRound == 0) {
                                tacticTickRound = fieldRound;
                                bestLevel = homeUnits;
                            } else if (fieldRound > tacticTickRound && homeUnits >= bestLevel) {
                                tacticTickRound = fieldRound;
                                homeTactic--;
                                if ((homeTactic & 0xf) == 0) {
                                    homeTactic = 0;
                                    tacticTickRound = 0;
                                }
                            }
                        }
                        // Counts ticks since the last action. Units act only after 10 ticks, about
                        // half a second.
                        idleTicks++;
                        // While view.moveArrowActive is set, only idleTicks and the formation countdown
                        // move.
                        if (!view.moveArrowActive) {
                            // A pending attack counts down one tick at a time, marking the target
                            // in unitHitFlash until the hit lands.
                            if (strikeCountdown > 0) {
                                unitHitFlash[strikeTargetSide][strikeTargetSlot] = true;
                                strikeCountdown--;
                                if (strikeCountdown == 0) {
                                    boolean wasPlayerOne = strikeHitsHome;
                                    // The attack resolves with strikeAttackerSide/strikeAttackerSlot as the attacker
                                    // and strikeTargetSide/strikeTargetSlot as the target. ratio is attacker
                                    // rate squared over target bonus, so the target's
                                    // unitDefense entry must be non-zero. When rate >= bonus,
                                    // power is ratio capped at 1.5 × rate. Otherwise power is
                                    // ratio raised to at least 2/3 × rate. Examples: rate 60,
                                    // bonus 40 gives 90, equal to the cap. Rate 60, bonus 20 gives
                                    // 180, cut to 90. Rate 40, bonus 80 gives 20, raised to 26.
                                    int ratio = unitAttack[strikeAttackerSide][strikeAttackerSlot]
                                        * unitAttack[strikeAttackerSide][strikeAttackerSlot]
                                        / unitDefense[strikeTargetSide][strikeTargetSlot];
                                    int power;
                                    if (unitAttack[strikeAttackerSide][strikeAttackerSlot] >= unitDefense[strikeTargetSide][strikeTargetSlot]) {
                                        int cap = unitAttack[strikeAttackerSide][strikeAttackerSlot] * 3 / 2;
                                        if (ratio < cap) {
                                            power = ratio;
                                        } else {
                                            power = cap;
                                        }
                                    } else {
                                        int floor = (unitAttack[strikeAttackerSide][strikeAttackerSlot] << 1) / 3;
                                        if (ratio > floor) {
                                            power = ratio;
                                        } else {
                                            power = floor;
                                        }
                                    }
                                    // cappedSqrt's result times 5 is the hit's base before troop
                                    // scaling.
                                    int base = cappedSqrt((short) power) * 5;
                                    if ((homeTactic & 0xf0) != 64
                                        && ((homeTactic & 0xf0) == 80
                                        && unitKind[strikeAttackerSide][strikeAttackerSlot] == 2)) {
                                        // has no effect
                                    }
                                    int scaled;
                                    int roll;
                                    // scaled is base weighted by the attacker's unitStrength as a
                                    // percentage. Random.nextInt() can be negative and Java's %
                                    // keeps the dividend's sign, so the jitter runs from
                                    // -(scaled/10) to +(scaled/10). For scaled 80, roll lands in
                                    // 72..88. Only the top is clamped, to 110.
                                    if ((roll = (scaled = base * unitStrength[strikeAttackerSide][strikeAttackerSlot] / 100)
                                        + random.nextInt() % (scaled / 10 + 1)) > 110) {
                                        roll = 110;
                                    }
                                    // roll is at most 110 before the byte cast.
                                    byte damage = (byte) roll;
                                    // A target of kind 0 loses energy, not unitStrength. When both
                                    // target and attacker are kind 0, the hit goes to the result
                                    // screen instead.
                                    if (unitKind[strikeTargetSide][strikeTargetSlot] == 0) {
                                        if (unitKind[strikeAttackerSide][strikeAttackerSlot] == 0) {
                                            phase = 1;
                                        } else if (wasPlayerOne) {
                                            // strikeHitsHome selects whose energy pays: the ally's
                                            // when true, the enemy's otherwise. A hit always costs
                                            // at least 1; damage 50 costs 13.
                                            energy[actingGeneral] -= damage / 4 + 1;
                                            if (energy[actingGeneral] <= 0) {
                                                alive[strikeTargetSide][strikeTargetSlot] = false;
                                                energy[actingGeneral] = 0;
                                            }
                                        } else {
                                            energy[targetGeneral] -= damage / 4 + 1;
                                            if (energy[targetGeneral] <= 0) {
                                                alive[strikeTargetSide][strikeTargetSlot] = false;
                                                energy[targetGeneral] = 0;
                                            }
                                        }
                                    } else {
                                        // A troop target loses the full damage from unitStrength and is
                                        // removed at zero or below.
                                        unitStrength[strikeTargetSide][strikeTargetSlot] -= damage;
                                        if (unitStrength[strikeTargetSide][strikeTargetSlot] <= 0) {
                                            alive[strikeTargetSide][strikeTargetSlot] = false;
                                            unitStrength[strikeTargetSide][strikeTargetSlot] = 0;
                                            // The cell must be cleared before the coordinates
                                            // become -1, or the index would be -1. The mask 0x32
                                            // keeps only bits 0x20, 0x10 and 0x02 of the cell. For
                                            // example, 0xA2 becomes 0x22.
                                            board[unitRow[strikeTargetSide][strikeTargetSlot]][unitCol[strikeTargetSide][strikeTargetSlot]] &= 0x32;
                                            unitRow[strikeTargetSide][strikeTargetSlot] = -1;
                                            unitCol[strikeTargetSide][strikeTargetSlot] = -1;
                                        }
                                    }
                                    idleTicks = 0;
                                    drainLeaderEnergy();
                                }
                            } else if (view.blastCharging) {
                                if (homeBlastTimer > 0) {
                                    homeBlastTimer--;
                                    if (homeBlastTimer == 0) {
                                        byte startX = unitCol[0][0];
                                        byte startY = unitRow[0][0];
                                        // The home leader strikes the three columns to its right,
                                        // up to column 15, and the rows just above, at and below
                                        // it. A leader at x 5, y 0 covers columns 6..8 and rows
                                        // 0..1. Row -1 is skipped and rows past 6 end the row
                                        // scan.
                                        for (int targetX = startX + 1; targetX < startX + 4 && targetX <= 15; targetX++) {
                                            for (int targetY = startY - 1; targetY < startY + 2; targetY++) {
                                                if (targetY >= 0) {
                                                    if (targetY > 6) {
                                                        break;
                                                    }
                                                    // Every enemy slot standing in a struck cell is hit.
                                                    // The leader is hit whether or not it is alive;
                                                    // troops only while alive.
                                                    for (int target = 0; target < awayUnits; target++) {
                                                        if (unitCol[1][target] == targetX && unitRow[1][target] == targetY) {
                                                            if (target == 0) {
                                                                // Costs 30..50 energy when nextRandom() is
                                                                // non-negative.
                                                                energy[targetGeneral] -= nextRandom() % 21 + 30;
                                                                if (energy[targetGeneral] <= 0) {
                                                                    energy[targetGeneral] = 0;
                                                                    alive[1][0] = false;
                                                                }
                                                            } else if (alive[1][target]) {
                                                                // Costs 60..80 strength when nextRandom() is
                                                                // non-negative.
                                                                unitStrength[1][target] -= nextRandom() % 21 + 60;
                                                                if (unitStrength[1][target] <= 0) {
                                                                    // 0x3f clears only bits 0x80 and 0x40 of the cell,
                                                                    // keeping the low six.
                                                                    board[unitRow[1][target]][unitCol[1][target]] &= 0x3f;
                                                                    unitStrength[1][target] = 0;
                                                                    alive[1][target] = false;
                                                                    unitCol[1][target] = -1;
                                                                    unitRow[1][target] = -1;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        view.blastCharging = false;
                                        idleTicks = 0;
                                    }
                                }
                                // Same strike for the away leader, mirrored: it reaches the three
                                // columns to its left, down to column 0. It ends by clearing
                                // view.awayBlastCharging.
                                if (awayBlastTimer > 0) {
                                    awayBlastTimer--;
                                    if (awayBlastTimer == 0) {
                                        byte startX = unitCol[1][0];
                                        byte startY = unitRow[1][0];
                                        for (int targetX = startX - 1; targetX > startX - 4 && targetX >= 0; targetX--) {
                                            for (int targetY = startY - 1; targetY < startY + 2; targetY++) {
                                                if (targetY >= 0) {
                                                    if (targetY > 6) {
                                                        break;
                                                    }
                                                    for (int target = 0; target < homeUnits; target++) {
                                                        if (unitCol[0][target] == targetX && unitRow[0][target] == targetY) {
                                                            if (target == 0) {
                                                                energy[actingGeneral] -= nextRandom() % 21 + 30;
                                                                if (energy[actingGeneral] <= 0) {
                                                                    energy[actingGeneral] = 0;
                                                                    alive[0][0] = false;
                                                                }
                                                            } else if (alive[0][target]) {
                                                                unitStrength[0][target] -= nextRandom() % 21 + 60;
                                                                if (unitStrength[0][target] <= 0) {
                                                                    board[unitRow[0][target]][unitCol[0][target]] &= 0x3f;
                                                                    unitStrength[0][target] = 0;
                                                                    alive[0][target] = false;
                                                                    unitCol[0][target] = -1;
                                                                    unitRow[0][target] = -1;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        view.awayBlastCharging = false;
                                    }
                                }
                            } else if (idleTicks >= 10) {
                                // drainLeaderEnergy runs first. The turn logic goes on only if
                                // battleEventCode is still not positive afterwards.
                                drainLeaderEnergy();
                                if (battleEventCode <= 0) {
                                    idleTicks = 0;
                                    // turnSide holds the turn phase: 0 for the home side, 1 for
                                    // the away side, 2 when both are done. Phase 2 starts a new
                                    // round: fieldRound, which counts rounds, goes up by one, and both
                                    // cycles restart at slot 1. Then the home side acts in the
                                    // same tick.
                                    if (turnSide > 1) {
                                        fieldRound++;
                                        if (homeUnits > 1) {
                                            homeTurnSlot = 1;
                                        } else {
                                            homeTurnSlot = 0;
                                        }
                                        if (awayUnits > 1) {
                                            awayTurnSlot = 1;
                                        } else {
                                            awayTurnSlot = 0;
                                        }
                                        turnSide = 0;
                                    }
                                    if (turnSide == 0) {
                                        actionDone = false;
                                        // The loop repeats only while the chosen unit did not act,
                                        // so units that cannot move are skipped in the same tick.
                                        // At most one visible action happens per pass, and the
                                        // next pass waits for idleTicks to reach 10 again.
                                        do {
                                            byte unit = homeTurnSlot;
                                            boolean acted = false;
                                            if (alive[0][unit]) {
                                                // Each unit's action type comes from kindOrders by
                                                // its kind in unitKind, so kinds must be 0..3.
                                                // Type 0 follows a preference, 1 moves at random, 2
                                                // retreats toward column 0, and 3 follows a
                                                // preference but avoids the enemy leader's square.
                                                unitOrders[0][unit] = kindOrders[unitKind[0][unit]];
                                                switch (unitOrders[0][unit]) {
                                                    case 0: {
                                                        // A negative result means no preference. Only a
                                                        // valid direction is stored in unitFacing.
                                                        byte preferred = pickDirection(unit);
                                                        if (preferred >= 0) {
                                                            unitFacing[0][unit] = preferred;
                                                        }
                                                        boolean moved;
                                                        // Kinds 0, 1 and 3 step to an adjacent cell. Kind 2
                                                        // looks along each line for a reachable cell.
                                                        switch (unitKind[0][unit]) {
                                                            case 0:
                                                            case 1:
                                                            case 3: {
                                                                byte x = unitCol[0][unit];
                                                                byte y = unitRow[0][unit];
                                                                byte leaderX = unitCol[1][0];
                                                                byte leaderY = unitRow[1][0];
                                                                byte options[] = new byte[5];
                                                                int count = 0;
                                                                byte direction;
                                                                // Direction codes: 0 is y-1, 1 is y+1, 2 is x-1 and
                                                                // 3 is x+1. An open neighbour is taken at once when
                                                                // it matches preferred, or when a kind 0 unit stands
                                                                // next to the enemy leader. Ties go up, down, left,
                                                                // right in that order.
                                                                search: {
                                                                    if (y > 0 && (board[y - 1][x] & 0x80) != 0) {
                                                                        if (preferred == 0 || unitKind[0][unit] == 0
                                                                            && leaderX == x && leaderY == y - 1) {
                                                                            direction = 0;
                                                                            break search;
                                                                        }
                                                                        count++;
                                                                        options[0] = 0;
                                                                    }
                                                                    if (y < 6 && (board[y + 1][x] & 0x80) != 0) {
                                                                        if (preferred == 1 || unitKind[0][unit] == 0
                                                                            && leaderX == x && leaderY == y + 1) {
                                                                            direction = 1;
                                                                            break search;
                                                                        }
                                                                        options[count++] = 1;
                                                                    }
                                                                    if (x > 0 && (board[y][x - 1] & 0x80) != 0) {
                                                                        if (preferred == 2 || unitKind[0][unit] == 0
                                                                            && leaderX == x - 1 && leaderY == y) {
                                                                            direction = 2;
                                                                            break search;
                                                                        }
                                                                        options[count++] = 2;
                                                                    }
                                                                    if (x < 15 && (board[y][x + 1] & 0x80) != 0) {
                                                                        if (preferred == 3 || unitKind[0][unit] == 0
                                                                            && leaderX == x + 1 && leaderY == y) {
                                                                            direction = 3;
                                                                            break search;
                                                                        }
                                                                        options[count++] = 3;
                                                                    }
                                                                    // Open neighbours that were not taken immediately
                                                                    // are picked at random. Without a preference this
                                                                    // always happens; with one, in 7 out of 10 tries.
                                                                    // Otherwise direction is -1.
                                                                    direction = count > 0 && (preferred == -1 || nextRandom() % 10 >= 3)
                                                                        ? options[(byte) (nextRandom() % count)] : (byte) -1;
                                                                }
                                                                if (direction >= 0) {
                                                                    stepUnit(unit, direction, false);
                                                                } else {
                                                                    // With nothing to step to and no preference, the
                                                                    // unit does not act. With a preference, moveInDirection
                                                                    // uses it instead.
                                                                    if (preferred < 0) {
                                                                        moved = false;
                                                                        break;
                                                                    }
                                                                    moveInDirection((byte) 0, unit, preferred);
                                                                }
                                                                moved = true;
                                                                break;
                                                            }
                                                            case 2: {
                                                                byte x = unitCol[0][unit];
                                                                byte y = unitRow[0][unit];
                                                                byte options[] = new byte[4];
                                                                int count = 0;
                                                                int range = 5;
                                                                byte direction;
                                                                // Kind 2 first tries the preferred adjacent cell.
                                                                // Only if that fails does it scan the lines.
                                                                if (y > 0 && (board[y - 1][x] & 0x80) != 0 && preferred == 0) {
                                                                    direction = 0;
                                                                } else if (y < 6 && (board[y + 1][x] & 0x80) != 0 && preferred == 1) {
                                                                    direction = 1;
                                                                } else if (x > 0 && (board[y][x - 1] & 0x80) != 0 && preferred == 2) {
                                                                    direction = 2;
                                                                } else if (x >= 15 || (board[y][x + 1] & 0x80) == 0 || preferred != 3) {
                                                                    if ((homeTactic & 0xf0) == 48) {
                                                                        range = 7;
                                                                    }
                                                                    // Range 5 scans cells 1..4 away, and formation 0x30
                                                                    // extends this to 1..6. Each scan passes over closed
                                                                    // cells and stops at the first open one, adding that
                                                                    // direction once.
                                                                    for (int step = 1; step < range && y + step <= 6; step++) {
                                                                        if ((board[y + step][x] & 0x80) != 0) {
                                                                            count++;
                                                                            options[0] = 1;
                                                                            break;
                                                                        }
                                                                    }
                                                                    for (int step = 1; step < range && y >= step; step++) {
                                                                        if ((board[y - step][x] & 0x80) != 0) {
                                                                            options[count++] = 0;
                                                                            break;
                                                                        }
                                                                    }
                                                                    for (int step = 1; step < range && x >= step; step++) {
                                                                        if ((board[y][x - step] & 0x80) != 0) {
                                                                            options[count++] = 2;
                                                                            break;
                                                                        }
                                                                    }
                                                                    for (int step = 1; step < range && x + step <= 15; step++) {
                                                                        if ((board[y][x + step] & 0x80) != 0) {
                                                                            options[count++] = 3;
                                                                            break;
                                                                        }
                                                                    }
                                                                    // With a preference, the random line is used in 8
                                                                    // out of 10 tries. Otherwise moveInDirection uses the
                                                                    // preference.
                                                                    direction = count > 0 && (preferred == -1 || nextRandom() % 10 >= 2)
                                                                        ? options[nextRandom() % count] : (byte) -1;
                                                                } else {
                                                                    direction = 3;
                                                                }
                                                                if (direction >= 0) {
                                                                    moveUnitTowards(unit, direction, false);
                                                                } else {
                                                                    if (preferred < 0) {
                                                                        moved = false;
                                                                        break;
                                                                    }
                                                                    moveInDirection((byte) 0, unit, preferred);
                                                                }
                                                                moved = true;
                                                                break;
                                                            }
                                                            default:
                                                                moved = false;
                                                                break;
                                                        }
                                                        acted = moved;
                                                        break;
                                                    }
                                                    // Type 1 ignores preferences and picks uniformly
                                                    // among open neighbours, or among open lines for
                                                    // kind 2. With none, the unit does not act.
                                                    case 1: {
                                                        boolean moved;
                                                        switch (unitKind[0][unit]) {
                                                            case 0:
                                                            case 1:
                                                            case 3: {
                                                                byte x = unitCol[0][unit];
                                                                byte y = unitRow[0][unit];
                                                                byte options[] = new byte[4];
                                                                int count = 0;
                                                                if (y > 0 && (board[y - 1][x] & 0x80) != 0) {
                                                                    count++;
                                                                    options[0] = 0;
                                                                }
                                                                if (y < 6 && (board[y + 1][x] & 0x80) != 0) {
                                                                    options[count++] = 1;
                                                                }
                                                                if (x > 0 && (board[y][x - 1] & 0x80) != 0) {
                                                                    options[count++] = 2;
                                                                }
                                                                if (x < 15 && (board[y][x + 1] & 0x80) != 0) {
                                                                    options[count++] = 3;
                                                                }
                                                                if (count == 0) {
                                                                    moved = false;
                                                                    break;
                                                                }
                                                                stepUnit(unit, options[nextRandom() % count], false);
                                                                moved = true;
                                                                break;
                                                            }
                                                            case 2: {
                                                                byte x = unitCol[0][unit];
                                                                byte y = unitRow[0][unit];
                                                                byte options[] = new byte[4];
                                                                int count = 0;
                                                                int range = 5;
                                                                if ((homeTactic & 0xf0) == 48) {
                                                                    range = 7;
                                                                }
                                                                for (byte step = 1; step < range && y >= step; step++) {
                                                                    if ((board[y - step][x] & 0x80) != 0) {
                                                                        count++;
                                                                        options[0] = 0;
                                                                        break;
                                                                    }
                                                                }
                                                                for (byte step = 1; step < range && y + step <= 6; step++) {
                                                                    if ((board[y + step][x] & 0x80) != 0) {
                                                                        options[count++] = 1;
                                                                        break;
                                                                    }
                                                                }
                                                                for (byte step = 1; step < range && x >= step; step++) {
                                                                    if ((board[y][x - step] & 0x80) != 0) {
                                                                        options[count++] = 2;
                                                                        break;
                                                                    }
                                                                }
                                                                for (byte step = 1; step < range && x + step <= 15; step++) {
                                                                    if ((board[y][x + step] & 0x80) != 0) {
                                                                        options[count++] = 3;
                                                                        break;
                                                                    }
                                                                }
                                                                if (count == 0) {
                                                                    moved = false;
                                                                    break;
                                                                }
                                                                moveUnitTowards(unit, options[nextRandom() % count], false);
                                                                moved = true;
                                                                break;
                                                            }
                                                            default:
                                                                moved = false;
                                                                break;
                                                        }
                                                        acted = moved;
                                                        break;
                                                    }
                                                    // Type 2 leaves the board at column 0. When the left
                                                    // cell is blocked, it tries the cells above and
                                                    // below instead.
                                                    case 2: {
                                                        byte x = unitCol[0][unit];
                                                        byte y = unitRow[0][unit];
                                                        boolean moved;
                                                        if (x > 0 && (board[y][x - 1] & 0xe0) != 0) {
                                                            // freeSides is a two-bit mask: 1 means the upper
                                                            // cell is clear, 2 the lower, and 3 both, in which
                                                            // case the choice is random. With 0 the unit does
                                                            // not act.
                                                            int freeSides = 0;
                                                            if (y > 0 && (board[y - 1][x] & 0xe0) == 0) {
                                                                freeSides++;
                                                            }
                                                            if (y < 6 && (board[y + 1][x] & 0xe0) == 0) {
                                                                freeSides += 2;
                                                            }
                                                            if (freeSides == 1) {
                                                                moveUp((byte) 0, unit);
                                                                moved = true;
                                                            } else if (freeSides == 2) {
                                                                moveDown((byte) 0, unit);
                                                                moved = true;
                                                            } else if (freeSides != 3) {
                                                                moved = false;
                                                            } else {
                                                                if (nextRandom() % 2 == 0) {
                                                                    moveUp((byte) 0, unit);
                                                                } else {
                                                                    moveDown((byte) 0, unit);
                                                                }
                                                                moved = true;
                                                            }
                                                        } else if (x == 0) {
                                                            board[y][x] &= 0x32;
                                                            unitCol[0][unit] = -1;
                                                            unitRow[0][unit] = -1;
                                                            alive[0][unit] = false;
                                                            moved = true;
                                                        } else {
                                                            // The left cell is clear of 0xe0 bits and x > 0.
                                                            moveLeft((byte) 0, unit);
                                                            moved = true;
                                                        }
                                                        acted = moved;
                                                        break;
                                                    }
                                                    case 3: {
                                                        byte preferred = pickDirection(unit);
                                                        if (preferred >= 0) {
                                                            unitFacing[0][unit] = preferred;
                                                        }
                                                        boolean moved;
                                                        switch (unitKind[0][unit]) {
                                                            case 0:
                                                            case 1:
                                                            case 3: {
                                                                byte wanted = preferred;
                                                                byte options[] = new byte[5];
                                                                int count = 0;
                                                                byte x = unitCol[0][unit];
                                                                byte y = unitRow[0][unit];
                                                                byte leaderX = unitCol[1][0];
                                                                byte leaderY = unitRow[1][0];
                                                                byte direction;
                                                                // the enemy leader's own square is never picked as a step
                                                                search: {
                                                                    // A preference pointing at the enemy leader's square
                                                                    // is dropped. The random pick then always runs.
                                                                    if (wanted == 0 && leaderY == y - 1 && leaderX == x) {
                                                                        wanted = -1;
                                                                    } else if (y > 0
                                                                        && (board[y - 1][x] & 0x80) != 0
                                                                        && (leaderY != y - 1 || leaderX != x)) {
                                                                        if (wanted == 0) {
                                                                            direction = 0;
                                                                            break search;
                                                                        }
                                                                        count++;
                                                                        options[0] = 0;
                                                                    }
                                                                    if (wanted == 1 && leaderY == y + 1 && leaderX == x) {
                                                                        wanted = -1;
                                                                    } else if (y < 6
                                                                        && (board[y + 1][x] & 0x80) != 0
                                                                        && (leaderY != y + 1 || leaderX != x)) {
                                                                        if (wanted == 1) {
                                                                            direction = 1;
                                                                            break search;
                                                                        }
                                                                        options[count++] = 1;
                                                                    }
                                                                    if (wanted == 2 && leaderY == y && leaderX == x - 1) {
                                                                        wanted = -1;
                                                                    } else if (x > 0
                                                                        && (board[y][x - 1] & 0x80) != 0
                                                                        && (leaderY != y || leaderX != x - 1)) {
                                                                        if (wanted == 2) {
                                                                            direction = 2;
                                                                            break search;
                                                                        }
                                                                        options[count++] = 2;
                                                                    }
                                                                    if (wanted == 3 && leaderY == y && leaderX == x + 1) {
                                                                        wanted = -1;
                                                                    } else if (x < 15
                                                                        && (board[y][x + 1] & 0x80) != 0
                                                                        && (leaderX != x + 1 || leaderY != y)) {
                                                                        if (wanted == 3) {
                                                                            direction = 3;
                                                                            break search;
                                                                        }
                                                                        options[count++] = 3;
                                                                    }
                                                                    // direction is -1 when a preference still stands, so
                                                                    // the caller falls back to moveInDirection. It is -2
                                                                    // when the preference was dropped because the enemy
                                                                    // leader held that square, or when there never was
                                                                    // one. In that case the unit does not act.
                                                                    direction = count > 0 && (wanted < 0 || nextRandom() % 10 >= 3)
                                                                        ? options[(byte) (nextRandom() % count)]
                                                                        : (byte) (wanted >= 0 ? -1 : -2);
                                                                }
                                                                if (direction >= 0) {
                                                                    stepUnit(unit, direction, false);
                                                                } else {
                                                                    // The fallback uses the original preference, not the
                                                                    // possibly dropped wanted.
                                                                    if (preferred < 0 || direction == -2) {
                                                                        moved = false;
                                                                        break;
                                                                    }
                                                                    moveInDirection((byte) 0, unit, preferred);
                                                                }
                                                                moved = true;
                                                                break;
                                                            }
                                                            case 2: {
                                                                // This branch calls pickDirection again and works
                                                                // from that result; unitFacing still holds the first
                                                                // call's result.
                                                                byte freshDirection = pickDirection(unit);
                                                                byte wanted = freshDirection;
                                                                byte options[] = new byte[4];
                                                                int count = 0;
                                                                byte x = unitCol[0][unit];
                                                                byte y = unitRow[0][unit];
                                                                byte leaderX = unitCol[1][0];
                                                                byte leaderY = unitRow[1][0];
                                                                int range = 5;
                                                                byte direction;
                                                                search: {
                                                                    if (y > 0 && (board[y - 1][x] & 0x80) != 0
                                                                        && wanted == 0) {
                                                                        if (leaderY != y - 1 || leaderX != x) {
                                                                            direction = 0;
                                                                            break search;
                                                                        }
                                                                        wanted = -1;
                                                                    }
                                                                    if (y < 6 && (board[y + 1][x] & 0x80) != 0
                                                                        && wanted == 1) {
                                                                        if (leaderY != y + 1 || leaderX != x) {
                                                                            direction = 1;
                                                                            break search;
                                                                        }
                                                                        wanted = -1;
                                                                    }
                                                                    if (x > 0 && (board[y][x - 1] & 0x80) != 0
                                                                        && wanted == 2) {
                                                                        if (leaderY != y || leaderX != x - 1) {
                                                                            direction = 2;
                                                                            break search;
                                                                        }
                                                                        wanted = -1;
                                                                    }
                                                                    if (x < 15 && (board[y][x + 1] & 0x80) != 0
                                                                        && wanted == 3) {
                                                                        if (leaderY != y || leaderX != x + 1) {
                                                                            direction = 3;
                                                                            break search;
                                                                        }
                                                                        wanted = -1;
                                                                    }
                                                                    if ((homeTactic & 0xf0) == 48) {
                                                                        range = 7;
                                                                    }
                                                                    // Each scan also stops at the enemy leader's square,
                                                                    // so cells beyond it in that line are never offered.
                                                                    for (int step = 1; step < range && y >= step
                                                                        && (leaderY != y - step || leaderX != x); step++) {
                                                                        if ((board[y - step][x] & 0x80) != 0) {
                                                                            count++;
                                                                            options[0] = 0;
                                                                            break;
                                                                        }
                                                                    }
                                                                    for (int step = 1; step < range && y + step <= 6
                                                                        && (leaderY != y + step || leaderX != x); step++) {
                                                                        if ((board[y + step][x] & 0x80) != 0) {
                                                                            options[count++] = 1;
                                                                            break;
                                                                        }
                                                                    }
                                                                    for (int step = 1; step < range && x >= step
                                                                        && (leaderY != y || leaderX != x - step); step++) {
                                                                        if ((board[y][x - step] & 0x80) != 0) {
                                                                            options[count++] = 2;
                                                                            break;
                                                                        }
                                                                    }
                                                                    for (int step = 1; step < range && x + step <= 15
                                                                        && (leaderY != y || leaderX != x + step); step++) {
                                                                        if ((board[y][x + step] & 0x80) != 0) {
                                                                            options[count++] = 3;
                                                                            break;
                                                                        }
                                                                    }
                                                                    direction = count > 0 && (wanted == -1 || nextRandom() % 10 >= 2)
                                                                        ? options[nextRandom() % count]
                                                                        : (byte) (wanted != -1 ? -1 : -2);
                                                                }
                                                                if (direction >= 0) {
                                                                    moveUnitTowards(unit, direction, false);
                                                                } else {
                                                                    if (freshDirection < 0 || direction == -2) {
                                                                        moved = false;
                                                                        break;
                                                                    }
                                                                    moveInDirection((byte) 0, unit, freshDirection);
                                                                }
                                                                moved = true;
                                                                break;
                                                            }
                                                            default:
                                                                moved = false;
                                                                break;
                                                        }
                                                        acted = moved;
                                                        break;
                                                    }
                                                    default:
                                                        break;
                                                }
                                            }
                                            // actionDone ends the loop only when this unit really
                                            // moved or acted.
                                            actionDone = acted;
                                            // The home side's turn ends here, after slot 0 has
                                            // acted with slotActionCount already raised. Slot 0 comes
                                            // last in the cycle because homeTurnSlot starts at 1
                                            // whenever troops exist. turnSide becomes 1 so the
                                            // away side moves on later ticks.
                                            if (homeTurnSlot == 0 && slotActionCount > 0) {
                                                slotActionCount = 0;
                                                turnSide = 1;
                                                byte adjacent = 0;
                                                boolean flee;
                                                // a weak enemy leader with marked neighbours may end the fight
                                                chance: {
                                                    // A weak enemy leader may flee. This needs energy of
                                                    // 40 or less and loyalty of 99 or less, and only
                                                    // neighbours with bit 0x40 count.
                                                    if (energy[targetGeneral] <= 40 && loyalty[targetGeneral] <= 99) {
                                                        if (unitRow[1][0] > 0 && (board[unitRow[1][0] - 1][unitCol[1][0]] & 0x40) != 0) {
                                                            adjacent = 1;
                                                        }
                                                        if (unitRow[1][0] < 6 && (board[unitRow[1][0] + 1][unitCol[1][0]] & 0x40) != 0) {
                                                            adjacent++;
                                                        }
                                                        if (unitCol[1][0] > 0 && (board[unitRow[1][0]][unitCol[1][0] - 1] & 0x40) != 0) {
                                                            adjacent++;
                                                        }
                                                        if (unitCol[1][0] < 15 && (board[unitRow[1][0]][unitCol[1][0] + 1] & 0x40) != 0) {
                                                            adjacent++;
                                                        }
                                                        int fleeChance;
                                                        // The base chance by marked neighbours: 1 gives 50,
                                                        // 2 gives 70, 3 gives 90 and 4 gives 100. With none,
                                                        // there is no flight.
                                                        if (adjacent == 4) {
                                                            fleeChance = 100;
                                                        } else if (adjacent == 3) {
                                                            fleeChance = 90;
                                                        } else if (adjacent == 2) {
                                                            fleeChance = 70;
                                                        } else {
                                                            if (adjacent != 1) {
                                                                flee = false;
                                                                break chance;
                                                            }
                                                            fleeChance = 50;
                                                        }
                                                        // Either stat above 95 takes off 30; either at
                                                        // 90..95, 20; either at 80..89, 10. If both are
                                                        // under 80, a low loyalty adds 40 under 15, 20
                                                        // under 35, and 10 under 50. For example, 2
                                                        // neighbours and loyalty 20 give 90.
                                                        if (force[targetGeneral] <= 95 && loyalty[targetGeneral] <= 95) {
                                                            if (force[targetGeneral] < 90 && loyalty[targetGeneral] < 90) {
                                                                if (force[targetGeneral] < 80 && loyalty[targetGeneral] < 80) {
                                                                    if (loyalty[targetGeneral] < 15) {
                                                                        fleeChance += 40;
                                                                    } else if (loyalty[targetGeneral] < 35) {
                                                                        fleeChance += 20;
                                                                    } else if (loyalty[targetGeneral] < 50) {
                                                                        fleeChance += 10;
                                                                    }
                                                                } else {
                                                                    fleeChance -= 10;
                                                                }
                                                            } else {
                                                                fleeChance -= 20;
                                                            }
                                                        } else {
                                                            fleeChance -= 30;
                                                        }
                                                        // The chance may pass 100 or drop below the base,
                                                        // and the comparison copes with either.
                                                        flee = nextRandom() % 100 < fleeChance;
                                                    } else {
                                                        flee = false;
                                                    }
                                                }
                                                // Without flight, moves are planned for the next
                                                // round. awayTactic's low nibble drops once per
                                                // home turn, and the byte clears on the turn after
                                                // it reaches 0. For example, 0x23 goes to 0x22, 0x21
                                                // and 0x20, then to 0.
                                                if (!flee) {
                                                    planMoves(fieldRound);
                                                    if (awayTactic != 0) {
                                                        if ((awayTactic & 0xf) == 0) {
                                                            awayTactic = 0;
                                                            break;
                                                        }
                                                        awayTactic--;
                                                    }
                                                    break;
                                                }
                                                // battleEventCode 3 stops further turns, since turn
                                                // logic needs battleEventCode <= 0.
                                                battleEventCode = 3;
                                            } else {
                                                // A living unit of kind 0 or 1 keeps the turn for
                                                // one more action: slotActionCount goes from 0 to 1 and the
                                                // same slot runs again on a later pass. Other units
                                                // act once and the cycle moves on, with slotActionCount
                                                // reset for the next slot.
                                                if (alive[0][homeTurnSlot] && unitKind[0][homeTurnSlot] < 2 && slotActionCount <= 0) {
                                                    slotActionCount++;
                                                } else {
                                                    homeTurnSlot++;
                                                    slotActionCount = 0;
                                                }
                                                // The cycle wraps back to slot 0 after the last
                                                // slot.
                                                if (homeTurnSlot == homeUnits) {
                                                    homeTurnSlot = 0;
                                                }
                                            }
                                        } while (!actionDone);
                                    } else if (turnSide == 1) {
                                        actionDone = false;
                                        do {
                                            // Under formation 0x10 the enemy leader uses
                                            // tryApproachTarget instead of planUnitMove.
                                            if (awayTurnSlot == 0 && (homeTactic & 0xf0) == 16) {
                                                actionDone = tryApproachTarget((byte) 0);
                                            } else {
                                                actionDone = planUnitMove(awayTurnSlot);
                                            }
                                            // The away turn ends after its leader's second action.
                                            // turnSide 2 makes the next eligible tick start a new
                                            // round.
                                            if (awayTurnSlot == 0 && slotActionCount > 0) {
                                                slotActionCount = 0;
                                                turnSide = 2;
                                                break;
                                            }
                                            if (alive[1][awayTurnSlot] && unitKind[1][awayTurnSlot] < 2 && slotActionCount <= 0) {
                                                slotActionCount++;
                                            } else {
                                                awayTurnSlot++;
                                                slotActionCount = 0;
                                            }
                                            if (awayTurnSlot == awayUnits) {
                                                awayTurnSlot = 0;
                                            }
                                        } while (!actionDone);
                                    }
                                }
                            }
                        }
                    }
                }
            } while (true);
            // phase 1, set when two kind-0 units clash, opens the result screen on screen 22.
            // Afterwards the battle continues on screen 21 with actionState 2.
            if (phase == 1) {
                phase = 0;
                updateBattleStats();
                view.setScreen((byte) 22);
                // Result screen wait, paced at 100 ms like the setup wait.
                long resultStart = System.currentTimeMillis();
                do {
                    if (phase > 0) {
                        break;
                    }
                    if (view.keyAction != 0) {
                        view.handleDuelKeys();
                        view.keyAction = 0;
                    }
                    long elapsed;
                    if ((elapsed = System.currentTimeMillis() - resultStart) < 100L) {
                        try {
                            synchronized (this) {
                                Thread.sleep(100L - elapsed);
                            }
                        } catch (Exception exception) {
                        }
                    }
                    view.repaint();
                    resultStart = System.currentTimeMillis();
                } while (true);
                view.setScreen((byte) 21);
                view.actionState = 2;
            } else if (phase == 2) {
                short homeBefore = soldiers[actingGeneral];
                short awayBefore = soldiers[targetGeneral];
                // Attack strength is rebuilt from troop slots 1 and up only. Slain troops were set
                // to 0. Troops that walked off at column 0 keep their unitStrength and are still
                // counted.
                soldiers[actingGeneral] = 0;
                for (byte i = 1; i < homeUnits; i++) {
                    soldiers[actingGeneral] += unitStrength[0][i];
                }

                soldiers[targetGeneral] = 0;
                for (byte i = 1; i < awayUnits; i++) {
                    soldiers[targetGeneral] += unitStrength[1][i];
                }

                // Each side's score grows by what the other side lost. For example, if the away
                // total falls from 300 to 120, the ally's score rises by 180.
                experience[actingGeneral] += awayBefore - soldiers[targetGeneral];
                experience[targetGeneral] += homeBefore - soldiers[actingGeneral];
                levelUpFromExperience(actingGeneral);
                levelUpFromExperience(targetGeneral);
                // runBattle returns with phase set to 2 when playerInitiated is set and to 3 otherwise.
                if (!playerInitiated) {
                    phase = 3;
                } else {
                    phase = 2;
                }
                return;
            }
        } while (true);
    }
    /**
     * Each count equals the length of the matching enemyTypes row: row 1 has 5, row 2 has 11, and
     * so on up to row 7 with 5. Row 0 is null and its count is 0, so chooseSuccessor never reads it.
     */
    private byte[] groupRounds = {0, 5, 11, 3, 5, 6, 1, 5};
    private short[][] enemyTypes = {null, {161, 5, 6, 181, 200}, {211, 225, 215, 213, 217, 56, 58, 204, 210, 63, 57},
            {37, 8, 34}, {191, 138, 201, 155, 208}, {26, 25, 18, 19, 28, 21}, {40}, {140, 2, 172, 190, 160}};
    public byte targetFaction;
    public byte targetCity;
    public byte selectedGeneralCount;
    public byte commandsLeft;
    public byte enemyStartSideX;
    public byte enemyStartSideY;
    public byte pendingCommand;

    public final boolean removeDefeatedGeneral(short target, boolean enemySide) {
        if (enemySide) {
            if (target == playerArmy[0]) {
                phase = 2;
                attacking = true;
                playerArmyStates[0] = 3;
                // Clears the two high bits of the occupancy cell and keeps the low six.
                occupancy[playerArmyY[0]][playerArmyX[0]] &= 0x3F;
                if (playerArmy[0] == playerLord)
                    chapter = 2;
                for (byte idx = 0; idx < aiArmySize; ++idx) {
                    if (aiArmyStates[idx] == 2)
                        aiArmyStates[idx] = 0;
                }
                cursor = 1;
                byte idx;
                // Stops at the first slot from 1 whose state is 0 or above 3. Reaching playerArmySize
                // means every other enemy unit is already in state 1 to 3, so no slot is left to
                // move the cursor to, and false is returned.
                for (idx = 1; idx < playerArmySize && playerArmyStates[idx] != 0 && playerArmyStates[idx] <= 3; ++idx) ;
                if (idx >= playerArmySize) {
                    if (playerDefends)
                        cedeCityToAttacker();
                    occupyCityWithAttackers();
                    // A false result goes back through applyFieldBattleResult, and initBattle then sets phase 4,
                    // which ends its loop.
                    return false;
                }
                listRetreatCities(battleCity);
                cursor = idx;
                actingGeneral = playerArmy[cursor];
                view.resumeUnitSelection();
                view.choosingRetreatCity = true;
                view.choosingUnit = false;
                view.inSubmenu = true;
            }
            // Index 0 was handled above, so this search starts at 1. When the leader matched, no
            // later slot does, and the method ends with true.
            for (byte idx = 1; idx < playerArmySize; ++idx) {
                if (playerArmy[idx] == target) {
                    playerArmyStates[idx] = 3;
                    occupancy[playerArmyY[idx]][playerArmyX[idx]] &= 0x3F;
                    return true;
                }
            }
        } else {
            if (target == aiArmy[0]) {
                phase = 2;
                aiArmyStates[0] = 3;
                occupancy[aiArmyY[0]][aiArmyX[0]] &= 0x3F;
                for (byte idx = 1; idx < playerArmySize; ++idx) {
                    if (playerArmyStates[idx] == 2)
                        playerArmyStates[idx] = 0;
                }
                view.mapResultCode = 5;
                return true;
            }
            for (byte idx = 1; idx < aiArmySize; ++idx) {
                if (aiArmy[idx] == target) {
                    aiArmyStates[idx] = 3;
                    occupancy[aiArmyY[idx]][aiArmyX[idx]] &= 0x3F;
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * Same flow as removeDefeatedGeneral, but units are put in state 2 instead of 3.
     */
    private boolean captureGeneral(short target, boolean enemySide) {
        if (enemySide) {
            if (target == playerArmy[0]) {
                phase = 2;
                attacking = true;
                playerArmyStates[0] = 2;
                occupancy[playerArmyY[0]][playerArmyX[0]] &= 0x3F;
                for (byte idx = 0; idx < aiArmySize; ++idx) {
                    if (aiArmyStates[idx] == 2)
                        aiArmyStates[idx] = 0;
                }
                cursor = 1;
                byte idx;
                for (idx = 1; idx < playerArmySize && playerArmyStates[idx] != 0 && playerArmyStates[idx] <= 3; ++idx) ;
                if (idx >= playerArmySize) {
                    if (playerDefends)
                        cedeCityToAttacker();
                    occupyCityWithAttackers();
                    return false;
                }
                listRetreatCities(battleCity);
                cursor = idx;
                actingGeneral = playerArmy[cursor];
                view.resumeUnitSelection();
                view.choosingRetreatCity = true;
                view.choosingUnit = false;
                view.inSubmenu = true;
            }
            for (byte idx = 1; idx < playerArmySize; ++idx) {
                if (playerArmy[idx] == target) {
                    playerArmyStates[idx] = 2;
                    occupancy[playerArmyY[idx]][playerArmyX[idx]] &= 0x3F;
                    return true;
                }
            }
        } else {
            if (target == aiArmy[0]) {
                phase = 2;
                aiArmyStates[0] = 2;
                occupancy[aiArmyY[0]][aiArmyX[0]] &= 0x3F;
                for (byte idx = 1; idx < playerArmySize; ++idx) {
                    if (playerArmyStates[idx] == 2)
                        playerArmyStates[idx] = 0;
                }
                view.mapResultCode = 5;
                return true;
            }
            for (byte idx = 1; idx < aiArmySize; ++idx) {
                if (aiArmy[idx] == target) {
                    aiArmyStates[idx] = 2;
                    occupancy[aiArmyY[idx]][aiArmyX[idx]] &= 0x3F;
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * Commands 1 and 3 act on the attacking side by targetGeneral, and 2 and 4 act on the enemy side
     * by actingGeneral. Any other code changes nothing and returns true.
     */
    private boolean applyFieldBattleResult() {
        switch (battleEventCode) {
            case 1:
                return removeDefeatedGeneral(targetGeneral, false);
            case 2:
                return removeDefeatedGeneral(actingGeneral, true);
            case 3:
                return captureGeneral(targetGeneral, false);
            case 4:
                return captureGeneral(actingGeneral, true);
            default:
                return true;
        }
    }

    private void showNotice() {
        view.shopFromBattle = true;
        view.setScreen((byte) 17);
        phase = 0;
        pumpFrames();
    }

    private void showWarning() {
        view.shopFromBattle = true;
        view.setScreen((byte) 16);
        phase = 0;
        pumpFrames();
    }

    private void sendCommand(byte command) {
        view.setScreen((byte) 20);
        view.mapResultCode = command;
        phase = 0;
        waitBattleMapInput();
    }

    private void initBattle() {
        phase = 0;
        this.aiLord = this.rulers[this.actingFaction];
        this.battleCity = this.targetCity;
        this.playerLord = this.cityOwners[this.battleCity];
        this.aiArmySize = this.selectedGeneralCount;
        this.playerArmySize = this.generalCount[this.battleCity];
        for (byte idx = 0; idx < this.aiArmySize; ++idx)
            this.aiArmy[idx] = this.selectedGenerals[idx];
        for (byte idx = 0; idx < this.playerArmySize; ++idx)
            this.playerArmy[idx] = this.cityGenerals[this.battleCity][idx];
        this.playerGold = this.gold[this.battleCity];
        this.playerFood = this.food[this.battleCity];
        this.playerDefends = true;
        for (byte idx = 0; idx < this.playerArmySize; ++idx)
            this.playerArmyStates[idx] = 0;
        for (byte idx = 0; idx < this.aiArmySize; ++idx)
            this.aiArmyStates[idx] = 0;
        this.deployDirX = 1;
        this.deployDirY = 1;
        this.enemyStartSideX = 1;
        this.enemyStartSideY = 1;
        this.battleDay = 0;
        this.playerMobility = 0;
        this.aiMobility = 0;
        this.showPlayerCounters = true;
        this.cursor = -1;
        // playerMobility is zeroed just above, so the call starts from 0.
        this.playerMobility = this.computeMobility(this.playerArmy, this.playerArmySize, this.playerArmyStates, this.playerMobility);
        this.setupBattleMap();
        this.view.resetBattleMapView();
        this.view.initCenterPos();
        this.view.startDeployment();
        actingGeneral = 0;
        waitBattleMapInput();
        this.phase = 0;
        while (true) {
            playTurn();
            if (this.phase == 2 || this.phase == 3) {
                // runBattle and the screen change may overwrite phase, so the saved value is put
                // back before applyFieldBattleResult, which can replace it with 4.
                byte savedPhase = this.phase;
                runBattle();
                view.setScreen((byte) 20);
                view.resumeUnitSelection();
                this.phase = savedPhase;
                if (!applyFieldBattleResult()) {
                    this.phase = 4;
                }
                continue;
            }
            if (this.phase == 5) {
                // Cleared so that pumpFrames inside showNotice waits for a fresh choice, which the
                // switch below then reads.
                this.phase = 0;
                showNotice();
                // Only choices 1 to 4 send a command; any other value sends nothing.
                switch (this.phase) {
                    case 1:
                        sendCommand((byte) 11);
                        break;
                    case 2:
                        sendCommand((byte) 10);
                        break;
                    case 3:
                        sendCommand((byte) 12);
                        break;
                    case 4:
                        sendCommand((byte) 13);
                        break;
                }
                this.phase = 5;
                view.resumeUnitSelection();
                continue;
            }
            if (this.phase == 6) {
                showWarning();
                // Only choices 1 and 2 send a command.
                switch (this.phase) {
                    case 1:
                        sendCommand((byte) 14);
                        break;
                    case 2:
                        sendCommand((byte) 10);
                        break;
                }
                this.phase = 6;
                view.resumeUnitSelection();
                continue;
            }
            // Phase 0 repeats the turn; any other positive phase, such as 1, 4 or 99, ends the
            // loop.
            if (this.phase > 0) {
                break;
            }
        }
    }

    private void installRuler(byte group, byte position, short unitId) {
        for (int i = 0; i < cityCounts[group]; ++i)
            cityOwners[factionCities[group][i]] = unitId;
        moveToFront(unitId, position);
        // Marks the chosen unit with 100, which ranks it above any unit with a smaller event value
        // in a later mode 1 scan.
        loyalty[unitId] = 100;
        rulers[group] = unitId;
    }

    /**
     * Modes other than 1 and 2 leave the group unchanged.
     */
    private void chooseSuccessor(byte group) {
        if (mode == 1) {
            byte grp;
            grp = group;
            byte bestEvent = -1;
            short best = 0;
            byte bestGroup = 0;
            for (int i = 0; i < this.groupRounds[grp]; ++i) {
                for (int slotIndex = 0; slotIndex < this.cityCounts[grp]; ++slotIndex) {
                    byte member = this.factionCities[grp][slotIndex];
                    for (int i2 = 0; i2 < this.generalCount[member]; ++i2) {
                        short cand = this.cityGenerals[member][i2];
                        // The strict comparison keeps the first unit found on a tie. bestEvent
                        // starts at -1, so a unit with event 0 still qualifies, and best stays 0
                        // in group 0 only if no unit was seen at all.
                        if (this.loyalty[cand] > bestEvent) {
                            bestEvent = this.loyalty[cand];
                            best = cand;
                            bestGroup = member;
                        }
                        // Round i tests only the i-th listed type. So an earlier entry in the
                        // enemyTypes row wins over a later one, whatever the member order, and the
                        // first match assigns at once.
                        if (cand == this.enemyTypes[grp][i]) {
                            this.installRuler(grp, member, cand);
                            return;
                        }
                    }
                }
            }
            this.installRuler(grp, bestGroup, best);
            return;
        }
        if (mode == 2) {
            byte grp;
            grp = group;
            int best = -1;
            short bestUnit = 0;
            byte bestGroup = 0;
            for (int slotIndex = 0; slotIndex < this.groupRounds[grp]; ++slotIndex) {
                for (int i2 = 0; i2 < this.cityCounts[grp]; ++i2) {
                    byte member = this.factionCities[grp][i2];
                    for (int i3 = 0; i3 < this.generalCount[member]; ++i3) {
                        short cand = this.cityGenerals[member][i3];
                        // The three byte values are summed as an int, so they cannot overflow; for
                        // example 10 + 20 + 30 scores 60.
                        if (this.intelligence[cand] + this.force[cand] + this.charisma[cand] > best) {
                            best = this.intelligence[cand] + this.force[cand] + this.charisma[cand];
                            bestUnit = cand;
                            bestGroup = member;
                        }
                        if (cand == this.enemyTypes[grp][slotIndex]) {
                            this.installRuler(grp, member, cand);
                            return;
                        }
                    }
                }
            }
            this.installRuler(grp, bestGroup, bestUnit);
        }
    }

    // Handles input and repaints about every 100 ms until a phase is set.
    private void pumpFrames() {
        long frameStart = System.currentTimeMillis();
        while (true) {
            // Input is handled before the phase check, so a key can set the phase that ends this
            // loop. The key stays pending while the view is confirming and is handled again on the
            // next frame.
            if (view.keyAction != 0) {
                view.handleStrategyKeys();
                if (!view.keyRepeating)
                    view.keyAction = 0;
            }
            if (phase > 0)
                break;
            long elapsed;
            // Pads each frame to 100 ms: work that took 30 ms sleeps the remaining 70. An
            // interruption just ends the wait early.
            if ((elapsed = System.currentTimeMillis() - frameStart) < 100L) {
                try {
                    synchronized (this) {
                        Thread.sleep(100L - elapsed);
                    }
                } catch (Exception ex) {
                }
            }
            view.repaint();
            frameStart = System.currentTimeMillis();
        }
    }

    private void showEventMessage(byte kind, short first, short second) {
        view.showEventMessage(kind, first, second);
        pumpFrames();
        // Cleared afterwards so the phase that closed the message does not reach the caller.
        phase = 0;
    }

    private void resolveRulerLoss() {
        view.setScreen((byte) 4);
        phase = 0;
        if (chapter == 1) {
            // The old unit is read before chooseSuccessor replaces it, so the message can show both the
            // old and the new unit.
            short unit = rulers[targetFaction];
            chooseSuccessor(targetFaction);
            showEventMessage((byte) 6, unit, rulers[targetFaction]);
            chapter = 0;
        } else if (chapter == 2) {
            short unit = rulers[playerIndex];
            showEventMessage((byte) 2, unit, (short) 0);
            pendingCommand = 22;
            this.currentCity = this.factionCities[this.playerIndex][0];
            this.listCityGenerals = true;
            // The cursor and confirm screens repeat until the confirm phase is above 1; a phase of
            // 0 or 1 returns to the cursor.
            while (true) {
                this.view.setScreen((byte) 4);
                this.view.cursorToCurrentCity();
                this.pumpFrames();
                this.rosterCity = this.currentCity;
                this.phase = 0;
                this.view.setScreen((byte) 7);
                this.pumpFrames();
                if (this.phase > 1) {
                    break;
                }
                this.phase = 0;
            }
            // actingGeneral becomes the group's unit, with the cursor's currentCity passed as its
            // position.
            this.installRuler(this.playerIndex, this.currentCity, this.actingGeneral);
            this.phase = 0;
            this.view.setScreen((byte) 4);
            showEventMessage((byte) 6, unit, rulers[playerIndex]);
            chapter = 0;
        } else {
            if (chapter == 3) {
                commandsLeft = 1;
                chapter = 0;
                showEventMessage((byte) 5, rulers[playerIndex], (short) 0);
                // Returns with phase 99 instead of the usual 4.
                phase = 99;
                return;
            }
            if (chapter == 4) {
                showEventMessage((byte) 5, rulers[targetFaction], (short) 0);
                chapter = 0;
            }
        }
        // Chapter 0 and any unlisted value also end here.
        phase = 4;
    }

    /**
     * Runs the turn loop. Each pass of playTurns gives one factionYetToAct slot a turn: the player acts
     * through the view, and the computer takes one action per step according to mode.
     */
  /**
   * One marker per faction slot, 8 in all. A set marker means the slot has not been drawn yet; it
   * is cleared once drawn.
   */
  /**
   * Start of the round loop, and the point it rewinds to when saveJustLoaded is set.
   */
  private byte[] frontierCities;
  private byte frontierCount;
  /**
   * Doubles as the computer's action code for the current step.
   */
  public byte scriptStep;
    /// Command script read by runCommandScript as scriptCommands[pendingCommand][scriptStep]. One row per
    /// pendingCommand value that reaches the script (0..23); each row lists its steps in the order the
    /// handlers expect. 0 back to the command menu (resetView), 1 command done (finishCommand),
    /// 2 map (screen 4), 3 general list (screen 7), 4 stored message (screen 10), 5 conscript
    /// (screen 8), 6 war supplies (screen 14), 8 city info (screen 5), 9 alliance (screen 15),
    /// 10 search (screen 11), 11 reward (screen 12), 12/13 domestic cost prompt (screen 13),
    /// 14 exchange (screen 16), 15 weapons (screen 17), 16 transport (screen 9), 17 records
    /// (screen 18), 83..100 actions. A refused command points scriptStep at a 0 of its row
    /// before showing its message, so closing the message returns to the menu and uses no command.
    private byte[][] scriptCommands = {
            { 2,100,0 },                // 0: choose the acting city on the map
            { 2,3,3,99,4,1,0 },         // 1: move
            { 5,1 },                    // 2: conscript
            { 2,3,6,3,83,3,84,85,0,1 }, // 3: war
            { 2,8 },                    // 4: intelligence (the city info returns to the map)
            { 9,3,91,1,4,0 },           // 5: alliance (4: the "all allied" message)
            { 3,10,1 },                 // 6: search
            { 3,3,98,1,0 },             // 7: employ
            { 3,11,1,0 },               // 8: reward
            { 3,97,0 },                 // 9: appoint (uses no command)
            { 3,12,96,1,0 },            // 10: agriculture
            { 3,12,95,1,0 },            // 11: commerce
            { 2,16,1,0 },               // 12: transport
            { 3,13,94,1,0 },            // 13: flood control
            { 3,12,93,1,0 },            // 14: population
            { 14,1,0 },                 // 15: exchange
            { 3,15,1,0 },               // 16: weapons
            { 0 },                      // 17: no command
            { 3,89,1,0 },               // 18: academy
            { 3,88,1,0 },               // 19: clinic
            { 2,3,3,92,1 },             // 20: sow discord
            { 2,3,3,90,1,0 },           // 21: entice
            { 17,87,0 },                // 22: save
            { 17,86 }                   // 23: load
    };

  /**
   * Runs up to eight passes from turnPass. It returns early only when resolveRulerLoss leaves
   * phase at 99.
   */
  private void playTurns()
  {
    for(byte round = this.turnPass; round < 8; round += 1)
    {
      // pick a random faction that has not acted yet this round
      if(this.phase == 0)
      {
        // For a non-negative nextRandom() value this is 1..8, the number of set markers to step
        // over.
        int qB1 = nextRandom() % 8 + 1;
        byte b = 0;
        while(qB1 > 0)
        {
          // Walks the slots cyclically, subtracting each slot's marker; with 0/1 markers this
          // stops on the qB1-th slot still set. Example: markers {1,0,1,1,0,0,0,0} with qB1 = 5
          // count down 4,4,3,2,2,2,2,2, wrap to 1,1,0 and stop at slot 2. If every marker is 0 the
          // loop never ends, so at least one slot must still be set.
          qB1 -= this.factionYetToAct[b];
          if(qB1 == 0)
            break;
          b++;
          if(b == 8)
            b = 0;
        }
        // Clearing the marker keeps the slot from being drawn again; nothing in this method sets a
        // marker back.
        this.factionYetToAct[b] = 0;

        byte[] localFlags = this.factionIds;
        // factionIds is read one past the slot index, so factionIds[0] is never used as a faction here.
        this.actingFaction = localFlags[b + (byte)1];
      }

      // A slot whose faction value is zero or negative gives no turn: actingFaction falls back to
      // the last faction that acted and the pass ends.
      if(this.actingFaction <= 0)
        this.actingFaction = this.lastActingFaction;
      else
      {
        this.lastActingFaction = this.actingFaction;
        if(this.actingFaction == this.playerIndex)
        {
          if(this.phase == 0)
          {
            this.commandsLeft = clampSlotCount(this.playerIndex);
            this.pendingCommand = 0;
            this.scriptStep = 0;

            selectRulerCity();
            this.view.cursorToCurrentCity();
            this.view.repaint();
            this.view.handleStrategyKeys();
          }
          else
            if(this.phase == 2)
            {
              resetView();
              this.phase = 0;
            }
            else
              if(this.phase == 4)
              {
                this.phase = 0;
                finishCommand();
              }
          // Polls about every 100 ms: it runs pending key handling, repaints, and leaves only once
          // phase is positive. Nothing in the loop itself sets phase, so it changes through the
          // view calls or another thread.
          long currentTimeMillis = System.currentTimeMillis();
          do {
            if(this.view.keyAction != 0)
            {
              this.view.handleStrategyKeys();
              // While the view is confirming, keyAction is kept, so the same key is handled again
              // next frame.
              if(!this.view.keyRepeating)
                this.view.keyAction = 0;
            }

            if(this.phase > 0)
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

          // Rewinds to turnPass; the for-update then adds one, so the next pass is turnPass
          // + 1.
          if(this.saveJustLoaded)
          {
            round = this.turnPass;
            this.saveJustLoaded = false;
          }
          // phase 3 ends the player's turn without a battle.
          if(this.phase == 3)
            this.phase = 0;
          if(this.phase == 4)
          {
            // run battle
            this.actingGeneral = 0;
            this.phase = 0;
            // Battle setup: playerArmy takes selectedGeneralCount entries from selectedGenerals and aiArmy
            // takes the target cell's members. Both state arrays are zeroed over the same counts
            // before computeMobility reads them.
            this.playerLord = this.rulers[this.playerIndex];
            this.aiLord = this.cityOwners[this.targetCity];
            // battleCity holds the target cell index; it indexes generalCount, cityGenerals,
            // gold and food below.
            this.battleCity = this.targetCity;

            this.playerArmySize = this.selectedGeneralCount;
            for(byte i = 0; i < this.playerArmySize; i = (byte)(i + (byte)1))
              this.playerArmy[i] = this.selectedGenerals[i];
            for(byte i = 0; i < this.playerArmySize; i = (byte)(i + (byte)1))
              this.playerArmyStates[i] = 0;
            this.aiArmySize = this.generalCount[this.battleCity];
            for(byte i = 0; i < this.aiArmySize; i = (byte)(i + (byte)1))
              this.aiArmy[i] = this.cityGenerals[this.battleCity][i];
            for(byte i = 0; i < this.aiArmySize; i = (byte)(i + (byte)1))
              this.aiArmyStates[i] = 0;

            this.playerDefends = false;

            this.deployDirX = 1;
            this.deployDirY = 1;
            this.enemyStartSideX = 1;
            this.enemyStartSideY = 1;
            this.battleDay = 0;
            this.aiMobility = 0;
            this.aiGold = this.gold[this.battleCity];
            this.aiFood = this.food[this.battleCity];
            this.showPlayerCounters = true;
            this.cursor = -1;
            this.playerMobility = computeMobility(this.playerArmy, this.playerArmySize, this.playerArmyStates, this.playerMobility);
            setupBattleMap();

            this.view.resetBattleMapView();
            this.view.initCenterPos();
            this.view.startDeployment();

            waitBattleMapInput();
            this.phase = 0;
            // After playTurn, phase 0 keeps playing, 2 or 3 runs runBattle, 5 and 6 show a prompt
            // and send a command, and any other positive value ends the battle.
            while(true)
            {
              playTurn();
              if(this.phase != 2 && this.phase != 3)
              {
                if(this.phase == 5)
                {
                  this.phase = 0;
                  showNotice();
                  // showNotice leaves the choice in phase: 1 to 4 send commands 11, 10, 12 and
                  // 13, and anything else sends nothing. phase goes back to 5 so the next
                  // playTurn resumes that state.
                  switch(this.phase)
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
                  this.phase = 5;
                  this.view.resumeUnitSelection();
                  continue;
                }
                if(this.phase == 6)
                {
                  // Unlike 5, phase is not cleared first, so if showWarning leaves it at 6
                  // nothing is sent.
                  showWarning();
                  switch(this.phase)
                  {
                  case 1:
                    this.sendCommand((byte)14);
                    break;

                  case 2:
                    this.sendCommand((byte)10);
                    break;
                  }
                  this.phase = 6;
                  this.view.resumeUnitSelection();
                  continue;
                }
                if(this.phase > 0)
                {
                  // With the for-update, this repeats the same round index.
                  round--;
                  resolveRulerLoss();
                  // 99 from resolveRulerLoss ends playTurns.
                  if(this.phase == 99)
                  {
                    this.phase = 0;
                    return;
                  }
                  break;
                }
              }
              else
              {
                // phase is saved around runBattle and setScreen and put back afterwards; if
                // applyFieldBattleResult() is false it becomes 4.
                byte oEK = this.phase;
                runBattle();
                this.view.setScreen((byte)20);
                this.view.resumeUnitSelection();
                this.phase = oEK;
                if(!applyFieldBattleResult())
                  this.phase = 4;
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
        this.phase = 0;
        byte b22 = clampSlotCount(this.actingFaction);
        // Each step takes at most one action, tried in order: attack, reinforce, move, energy,
        // event, balance, then the mode's default. Every branch ends the step, so the faction gets
        // clampSlotCount(actingFaction) actions.
        while(this.aiActionsTaken < b22)
        {
          this.aiActionsTaken += 1;
          // pendingCommand holds the action chosen for this step: -1 none, 3 attack, 2 reinforce, 1 move,
          // 19 energy, 8 event, 12 balance. Each stage acts only on its own code.
          this.pendingCommand = -1;
          this.currentCity = 0;
          this.targetCity = 0;
          System.gc();
          splitFrontier(this.actingFaction);

          // find the best attack and its score
          int iE;
          // Mode 1 scans the faction's own cell list; the other modes scan frontierCities. The
          // else-if below covers every mode except 1 and 2, and the final else is mode 2.
          if(this.mode == 1)
          {
            iE = -1001;
            boolean boo = isActiveGroupAllied();
            for(byte b7 = 0; b7 < this.cityCounts[this.actingFaction]; b7 += 1)
            {
              byte lastActiveUnit = this.factionCities[this.actingFaction][b7];
              if(this.generalCount[lastActiveUnit] > 2)
              {
                for(byte inNeighborIndex = 0; inNeighborIndex < this.adjacencyCounts[lastActiveUnit]; inNeighborIndex += 1)
                {
                  byte maneuverNeighbor = this.adjacency[lastActiveUnit][inNeighborIndex];
                  // Cells in the acting cell's own group are never targets; when isActiveGroupAllied() is
                  // true, the player's group is spared too.
                  if((this.cityOwners[lastActiveUnit] != this.cityOwners[maneuverNeighbor]) && (!boo || (this.cityOwners[maneuverNeighbor] != this.rulers[this.playerIndex])))
                  {
                    int currentVal = scoreMove(lastActiveUnit, maneuverNeighbor);
                    if(currentVal > iE)
                    {
                      iE = currentVal;
                      this.currentCity = lastActiveUnit;
                      this.targetCity = maneuverNeighbor;
                    }
                  }
                }
              }
            }
            // Any scored target lifts iE above its start of -1001, so this holds once a target
            // scored -1000 or more.
            if(iE >= -1000)
              this.pendingCommand = 3;
          }
          else if(this.mode != 2)
          {
            byte currentTargetUnit = 0;
            iE = 99999;
            boolean higherScore = false;
            // Membership in allyFactions spares the player's group as a target below.
            for(byte c = 0; c < this.allyCount; c += 1)
            {
              if(this.allyFactions[c] == this.actingFaction)
              {
                higherScore = true;
                break;
              }
            }
            this.pendingCommand = -1;
            for(byte b7 = 0; b7 < this.frontierCount; b7 += 1)
            {
              byte thisUnit = this.frontierCities[b7];
              // A cell may attack only if its morale covers its score: (morale / 4) * 1000 / 45,
              // with integer division at each step, must reach cityTroops. Example: morale 180
              // allows up to 1000, morale 179 only 977.
              if((this.generalCount[thisUnit] > 1) && ((this.food[thisUnit] / (short)4) * 1000 / (short)45 >= this.cityTroops[thisUnit]))
              {
                // Starting each cell at the overall best means only targets that beat every
                // earlier cell set currentTargetUnit.
                int unitBest = iE;
                int currentBestMove = -10000;
                for(byte inNeighborIndex = 0; inNeighborIndex < this.adjacencyCounts[thisUnit]; inNeighborIndex += 1)
                {
                  byte maneuverNeighbor = this.adjacency[thisUnit][inNeighborIndex];
                  if(this.cityOwners[thisUnit] != this.cityOwners[maneuverNeighbor] && (!higherScore || (this.cityOwners[maneuverNeighbor] != this.rulers[this.playerIndex])))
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
                  for(byte inNeighborIndex = 0; inNeighborIndex < this.adjacencyCounts[thisUnit]; inNeighborIndex += 1)
                  {
                    byte maneuverNeighbor = this.adjacency[thisUnit][inNeighborIndex];
                    if(this.cityOwners[thisUnit] == this.cityOwners[maneuverNeighbor] || maneuverNeighbor == currentTargetUnit)
                      continue;
                    int f5 = sumRatings(this.cityGenerals[maneuverNeighbor], this.generalCount[maneuverNeighbor]);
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
                    this.currentCity = thisUnit;
                    this.targetCity = currentTargetUnit;
                  }
                }
              }
            }
            // This mode only attacks with a score of at least 100000.
            if(iE >= 100000)
              this.pendingCommand = 3;
          }
          else
          {
            iE = 999;
            boolean boo = isActiveGroupAllied();
            this.pendingCommand = -1;
            for(byte b7 = 0; b7 < this.frontierCount; b7 += 1)
            {
              byte thisUnit = this.frontierCities[b7];
              if(this.generalCount[thisUnit] > 2)
              {
                for(byte inNeighborIndex = 0; inNeighborIndex < this.adjacencyCounts[thisUnit]; inNeighborIndex += 1)
                {
                  byte maneuverNeighbor = this.adjacency[thisUnit][inNeighborIndex];
                  if((this.cityOwners[thisUnit] != this.cityOwners[maneuverNeighbor]) && (!boo || (this.cityOwners[maneuverNeighbor] != this.rulers[this.playerIndex])))
                  {
                    int proposedValue = scoreMove(thisUnit, maneuverNeighbor);
                    if(proposedValue > iE)
                    {
                      iE = proposedValue;
                      this.currentCity = thisUnit;
                      this.targetCity = maneuverNeighbor;
                    }
                  }
                }
              }
            }
            // The start of 999 means an attack needs a score of at least 1000.
            if(iE >= 1000)
              this.pendingCommand = 3;
          }
          int iE2 = iE;

          // attack, with a chance that grows with the score
          if(this.pendingCommand == 3)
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
              if((nextRandom() % 250) > attackChance)
                this.pendingCommand = -1;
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
              if((nextRandom() % 100) > attackChance)
                this.pendingCommand = -1;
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
              if((nextRandom() % 100) > attackChance)
                this.pendingCommand = -1;
            }
            if(this.pendingCommand == 3)
            {
              // planTurn gets the score bucket. If it leaves phase at 3, this faction's actions
              // end and the battle is handled after the loop.
              planTurn(largestEdgeByMode);
              if(this.phase == 3)
                break;
              continue;
            }
          }

          // reinforce a unit that is below full strength
          if(this.mode == 1)
          {
            if((nextRandom() % 3) <= 0)
            {
              for(byte b7 = 0; b7 < this.cityCounts[this.actingFaction]; b7 += 1)
              {
                byte thisUnit = this.factionCities[this.actingFaction][b7];
                // A cell qualifies only if it is below full strength, has at least 50 attack
                // points or a banked reserveTroops, and touches a cell of another group. The first such
                // cell is taken.
                if(this.cityTroops[thisUnit] < this.generalCount[thisUnit] * 1000)
                  if((this.gold[thisUnit] >= 50) || (this.reserveTroops[thisUnit] > 0))
                  {
                    for(byte inNeighborIndex = 0; inNeighborIndex < this.adjacencyCounts[thisUnit]; inNeighborIndex += 1)
                    {
                      byte maneuverNeighbor = this.adjacency[thisUnit][inNeighborIndex];
                      if(this.cityOwners[maneuverNeighbor] != this.cityOwners[thisUnit])
                      {
                        this.pendingCommand = 2;
                        this.currentCity = thisUnit;
                        break;
                      }
                    }
                  }
                if(this.pendingCommand == 2)
                  break;
              }
            }
          }
          else if(this.mode == 2)
          {
            int delta = 0;
            if((nextRandom() % 3) <= 1)
            {
              for(byte iB = 0; iB < this.frontierCount; iB += 1)
              {
                byte thisUnit = this.frontierCities[iB];
                int deltaB = this.generalCount[thisUnit] * 1000;
                deltaB -= this.cityTroops[thisUnit];
                if(deltaB <= 0)
                  continue;

                if((this.gold[thisUnit] >= 50) || (this.reserveTroops[thisUnit] > 0))
                {
                  // The gain is capped at what the points above 50 can buy, at 5 score per point.
                  // Example: 130 attack points cap it at 400. On equal gains the later cell wins.
                  int temp543B = (this.gold[thisUnit] - 50) * 5;
                  if(deltaB > temp543B)
                    deltaB = temp543B;
                  if(deltaB < delta)
                    continue;
                  delta = deltaB;
                  this.currentCity = thisUnit;
                }
              }
              if(delta > 0)
                this.pendingCommand = 2;
            }
          }
          else
          {
            this.currentCity = 0;
            int delta = -10000000;
            for(byte iB = 0; iB < this.frontierCount; iB += 1)
            {
              byte thisUnit = this.frontierCities[iB];
              int deltaB = this.generalCount[thisUnit] * 1000;
              deltaB -= this.cityTroops[thisUnit];
              if(deltaB <= 0)
                continue;

              if((this.gold[thisUnit] >= 50) || (this.reserveTroops[thisUnit] > 0))
              {
                for(byte inNeighborIndex = 0; inNeighborIndex < this.adjacencyCounts[thisUnit]; inNeighborIndex += 1)
                {
                  byte maneuverNeighbor = this.adjacency[thisUnit][inNeighborIndex];
                  if(this.cityOwners[thisUnit] != this.cityOwners[maneuverNeighbor])
                  {
                    // The arguments are swapped compared with the attack search, so this rates a
                    // hostile neighbour moving onto this cell; the most threatened cell gets
                    // reinforced.
                    int temp543B = scoreMove(maneuverNeighbor, thisUnit);
                    if(temp543B > delta)
                    {
                      this.currentCity = thisUnit;
                      delta = temp543B;
                    }
                  }
                }
              }
            }
            // Cell 0 doubles as "none found" here, so it is never reinforced in this mode.
            if(this.currentCity != 0)
              this.pendingCommand = 2;
          }
          if(this.pendingCommand == 2)
          {
            // A cell's full score is 1000 per member. strengthBonus is what is missing; shortfall
            // is what remains after the banked reserveTroops is used.
            int tempEXP = this.generalCount[this.currentCity] * 1000;
            int strengthBonus = tempEXP - this.cityTroops[this.currentCity];
            int shortfall = strengthBonus - this.reserveTroops[this.currentCity];

            if(shortfall <= 0)
            {
              this.cityTroops[this.currentCity] = (short)tempEXP;
              this.reserveTroops[this.currentCity] -= strengthBonus;
            }
            else
            {
              this.cityTroops[this.currentCity] += this.reserveTroops[this.currentCity];
              // Cost is 20 attack points per started 100 of shortfall, and each 20 points buys 100
              // score. Example: shortfall 250 gives 3 blocks costing 60 points and buying 300, so
              // 50 is banked in reserveTroops.
              int temp543B = (shortfall - 1) / 100 + 1;
              temp543B *= 20;
              if(this.gold[this.currentCity] >= temp543B)
              {
                this.gold[this.currentCity] -= temp543B;
                this.cityTroops[this.currentCity] = (short)tempEXP;
                this.reserveTroops[this.currentCity] = (short)((temp543B * 5) - shortfall);
              }
              else
              {
                this.reserveTroops[this.currentCity] = 0;
                // Without enough points, only whole blocks of 20 are spent, after the bank is
                // emptied. Example: 55 attack points spend 40 and add 200 score.
                temp543B = (this.gold[this.currentCity] / 20) * 20;
                this.cityTroops[this.currentCity] += temp543B * 5;
                this.gold[this.currentCity] -= temp543B;
              }
            }

            byte j2;
            // Spreads the score over the members: each full 1000 fills one member and the next
            // member gets the remainder. Example: score 2350 with 3 members gives 1000, 1000, 350.
            for(j2 = 0; j2 < this.cityTroops[this.currentCity] / 1000; j2 += 1)
            {
              this.soldiers[this.cityGenerals[this.currentCity][j2]] = 1000;
            }
            // When the score equals the full 1000 per member, j2 has already reached generalCount
            // and this write is skipped, keeping it inside the member list.
            if(j2 < this.generalCount[this.currentCity])
            {
              this.soldiers[this.cityGenerals[this.currentCity][j2]] = (short)(this.cityTroops[this.currentCity] % 1000);
            }

            continue;
          }

          // move units between neighbouring cells of the same side
          int gP;
          moveSearch:
          {
            if(this.mode == 1)
            {
              if((nextRandom() % 3) <= 0)
              {
                for(byte b7 = 0; b7 < this.cityCounts[this.actingFaction]; b7 += 1)
                {
                  byte thisUnit = this.factionCities[this.actingFaction][b7];
                  // bit 1: friendly neighbour, bit 2: hostile neighbour
                  byte sides = 0;
                  byte iB;
                  for(iB = 0; iB < this.adjacencyCounts[thisUnit]; iB += 1)
                  {
                    if(this.cityOwners[this.adjacency[thisUnit][iB]] == this.cityOwners[thisUnit])
                      sides |= 1;
                    else
                      sides |= 2;
                    if(sides == 3)
                      break;
                  }
                  if(iB >= this.adjacencyCounts[thisUnit])
                    continue;
                  // Cells with fewer than 3 members pull from a friendly neighbour that has more
                  // than one. A frontier neighbour must have at least 4 and gives half the
                  // difference (7 and 2 move 2); an interior neighbour gives all but one.
                  if(this.generalCount[thisUnit] < 3)
                  {
                    for(byte nB = 0; nB < this.adjacencyCounts[thisUnit]; nB += 1)
                    {
                      byte neighborUnit = this.adjacency[thisUnit][nB];
                      if((this.cityOwners[neighborUnit] == this.cityOwners[thisUnit]) && (this.generalCount[neighborUnit] > 1))
                      {
                        int dC;
                        if(isFrontier(neighborUnit))
                        {
                          if(this.generalCount[neighborUnit] < 4)
                            continue;
                          dC = (this.generalCount[neighborUnit] - this.generalCount[thisUnit]) / 2;
                        }
                        else
                        {
                          dC = this.generalCount[neighborUnit] - 1;
                        }

                        this.pendingCommand = 1;
                        this.currentCity = thisUnit;
                        this.targetCity = neighborUnit;
                        gP = dC;
                        break moveSearch;
                      }
                    }
                  }
                  else if(this.generalCount[thisUnit] < 6)
                  {
                    for(byte nB = 0; nB < this.adjacencyCounts[thisUnit]; nB += 1)
                    {
                      byte neighborUnit = this.adjacency[thisUnit][nB];
                      if((this.cityOwners[neighborUnit] == this.cityOwners[thisUnit]) && (this.generalCount[neighborUnit] > 2) && !isFrontier(neighborUnit))
                      {
                        this.pendingCommand = 1;
                        this.currentCity = thisUnit;
                        this.targetCity = neighborUnit;
                        gP = this.generalCount[neighborUnit] - 2;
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
              this.currentCity = 0;
              this.targetCity = 0;
              if((nextRandom() % 3) > 1)
              {
                gP = 0;
              }
              else
              {
                for(byte aB = 0; aB < this.frontierCount; aB += 1)
                {
                  byte thisUnit = this.frontierCities[aB];
                  // 10 members counts as full, and such cells are never filled.
                  if(this.generalCount[thisUnit] == 10)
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
                  for(byte bN = 0; bN < this.adjacencyCounts[thisUnit]; bN += 1)
                  {
                    byte thisEdge = this.adjacency[thisUnit][bN];
                    if((this.cityOwners[thisEdge] == this.cityOwners[thisUnit]) && (this.generalCount[thisEdge] > 1))
                    {
                      if(!isFrontier(thisEdge))
                      {
                        if(this.generalCount[thisEdge] > bestStack3)
                        {
                          this.targetCity = thisEdge;
                          bestStack3 = this.generalCount[thisEdge];
                        }
                      }
                      else if(bestStack3 == 1 && currentDelta > 0)
                      {
                        int bestForNeighbor = maxNeighborStrengthGap(thisEdge);
                        if(bestForNeighbor < bestDelta)
                        {
                          this.targetCity = thisEdge;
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
                    this.currentCity = thisUnit;
                    this.pendingCommand = 1;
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
              this.currentCity = 0;
              this.targetCity = 0;
              int nn = 0;
              for(byte iB = 0; iB < this.frontierCount; iB += 1)
              {
                byte thisUnit = this.frontierCities[iB];
                if(this.generalCount[thisUnit] == 10)
                  continue;
                int currentDelta = maxEnemyThreat(thisUnit);
                if(currentDelta <= delta)
                  continue;

                byte bestStack2 = 1;
                // Same rule as mode 2, using maxEnemyThreat and a gap of at least 200000.
                int bestDelta = currentDelta - 199999;
                for(byte bN = 0; bN < this.adjacencyCounts[thisUnit]; bN += 1)
                {
                  byte thisEdge = this.adjacency[thisUnit][bN];
                  if((this.cityOwners[thisEdge] == this.cityOwners[thisUnit]) && (this.generalCount[thisEdge] > 1))
                  {
                    if(!isFrontier(thisEdge))
                    {
                      if(this.generalCount[thisEdge] > bestStack2)
                      {
                        this.targetCity = thisEdge;
                        bestStack2 = this.generalCount[thisEdge];
                      }
                    }
                    else if(bestStack2 == 1 && currentDelta > 0)
                    {
                      int bestForNeighbor = maxEnemyThreat(thisEdge);
                      if(bestForNeighbor < bestDelta)
                      {
                        this.targetCity = thisEdge;
                        bestDelta = bestForNeighbor;
                      }
                    }
                  }
                }

                if(bestStack2 > 1)
                  nn = bestStack2 - 1;
                else if(bestDelta < currentDelta - 199999)
                {
                  nn = (currentDelta - bestDelta) / 2;
                  if(nn > currentDelta)
                    nn = currentDelta;
                }
                else
                  continue;
                if(nn != 0)
                {
                  this.currentCity = thisUnit;
                  this.pendingCommand = 1;
                  delta = currentDelta;
                }
              }
              gP = nn;
            }
          }

          if(this.pendingCommand == 1)
          {
            transferTroops(gP);
            continue;
          }

          // restore the energy of a worn-out unit
          if(this.mode == 1)
          {
            if((nextRandom() % 3) <= 0)
            {
              lowEng2:
              for(byte b7 = 0; b7 < this.cityCounts[this.actingFaction]; b7 += 1)
              {
                byte thisUnit = this.factionCities[this.actingFaction][b7];
                // Energy restore needs bit value 4 in facilities, at least 100 attack points and, in
                // mode 1, a frontier cell. It takes the first member more than 40 below its max
                // energy.
                if(((this.facilities[thisUnit] & 4) == 4) && (this.gold[thisUnit] >= 100) && isFrontier(thisUnit))
                {
                  for(byte b4 = 0; b4 < this.generalCount[thisUnit]; b4 += 1)
                  {
                    if((this.maxEnergy[this.cityGenerals[thisUnit][b4]] - 40) > this.energy[this.cityGenerals[thisUnit][b4]])
                    {
                      this.pendingCommand = 19;
                      this.currentCity = thisUnit;
                      this.actingGeneral = this.cityGenerals[thisUnit][b4];
                      break lowEng2;
                    }
                  }
                }
              }
            }
          }
          else if(this.mode == 2)
          {
            if((nextRandom() % 3) <= 1)
            {
              lowEng2B:
              for(byte iB = 0; iB < this.frontierCount; iB += 1)
              {
                byte thisUnit = this.frontierCities[iB];
                // Mode 2 drops the frontier requirement and acts on 2 rolls in 3.
                if(((this.facilities[thisUnit] & 4) == 4) && (this.gold[thisUnit] >= 100))
                {
                  for(byte b4 = 0; b4 < this.generalCount[thisUnit]; b4 += 1)
                  {
                    if((this.maxEnergy[this.cityGenerals[thisUnit][b4]] - 40) > this.energy[this.cityGenerals[thisUnit][b4]])
                    {
                      this.pendingCommand = 19;
                      this.currentCity = thisUnit;
                      this.actingGeneral = this.cityGenerals[thisUnit][b4];
                      break lowEng2B;
                    }
                  }
                }
              }
            }
          }
          else
          {
            byte bestEnergy = -1;
            for(byte iB = 0; iB < this.frontierCount; iB += 1)
            {
              byte thisUnit = this.frontierCities[iB];
              if(((this.facilities[thisUnit] & 4) == 4) && (this.gold[thisUnit] >= 100))
              {
                for(byte b4 = 0; b4 < this.generalCount[thisUnit]; b4 += 1)
                {
                  if((this.maxEnergy[this.cityGenerals[thisUnit][b4]] - 30) > this.energy[this.cityGenerals[thisUnit][b4]])
                  {
                    if(this.intelligence[this.cityGenerals[thisUnit][b4]] > this.force[this.cityGenerals[thisUnit][b4]])
                    {
                      if(((this.intelligence[this.cityGenerals[thisUnit][b4]])) > bestEnergy)
                      {
                        bestEnergy = (this.intelligence[this.cityGenerals[thisUnit][b4]]);
                        this.currentCity = thisUnit;
                        this.actingGeneral = this.cityGenerals[thisUnit][b4];
                      }
                    }
                    else
                    {
                      if(((this.force[this.cityGenerals[thisUnit][b4]])) > bestEnergy)
                      {
                        bestEnergy = this.force[this.cityGenerals[thisUnit][b4]];
                        this.currentCity = thisUnit;
                        this.actingGeneral = this.cityGenerals[thisUnit][b4];
                      }
                    }
                    this.pendingCommand = 19;
                  }
                }
              }
            }
            if(bestEnergy >= 0)
              this.pendingCommand = 19;
          }
          if(this.pendingCommand == 19)
          {
            restoreEnergy();
            continue;
          }

          // raise the event value of a weak member unit
          if(this.mode == 1)
          {
            if((nextRandom() % 5) <= 0)
            {
              lowEng3:
              for(byte b7 = 0; b7 < this.cityCounts[this.actingFaction]; b7 += 1)
              {
                byte thisUnit = this.factionCities[this.actingFaction][b7];
                // A cell qualifies with at least 200 attack points or with stock in treasures.
                if((this.gold[thisUnit] >= 200) || (this.treasures[thisUnit] != 0))
                {
                  for(byte b4 = 0; b4 < this.generalCount[thisUnit]; b4 += 1)
                  {
                    if(this.loyalty[this.cityGenerals[thisUnit][b4]] < 50)
                    {
                      this.pendingCommand = 8;
                      this.currentCity = thisUnit;
                      this.actingGeneral = this.cityGenerals[thisUnit][b4];
                      break lowEng3;
                    }
                  }
                }
              }
            }
          }
          else if(this.mode == 2)
          {
            byte bestCounts = 100;
            if((nextRandom() % 2) <= 0)
            {
              for(byte b8 = 0; b8 < this.cityCounts[this.actingFaction]; b8 += 1)
              {
                byte thisUnit = this.factionCities[this.actingFaction][b8];
                if((this.gold[thisUnit] >= 200) || (this.treasures[thisUnit] != 0))
                {
                  for(byte b4 = 0; b4 < this.generalCount[thisUnit]; b4 += 1)
                  {
                    if(this.loyalty[this.cityGenerals[thisUnit][b4]] < bestCounts)
                    {
                      this.currentCity = thisUnit;
                      this.actingGeneral = this.cityGenerals[thisUnit][b4];
                      bestCounts = this.loyalty[this.cityGenerals[thisUnit][b4]];
                    }
                  }
                }
              }
              // The weakest member is raised only if it is below 70; above 35 it also needs a
              // further coin flip.
              if(bestCounts < 70 && (bestCounts <= 35 || (nextRandom() % 2) <= 0))
                this.pendingCommand = 8;
            }
          }
          else
          {
            byte val = -1;
            byte overflowDamage = 0;
            if((nextRandom() % 2) <= 0)
            {
              for(byte b8 = 0; b8 < this.cityCounts[this.actingFaction]; b8 += 1)
              {
                byte thisUnit = this.factionCities[this.actingFaction][b8];
                if((this.gold[thisUnit] >= 200) || (this.treasures[thisUnit] != 0))
                {
                  for(byte b4 = 0; b4 < this.generalCount[thisUnit]; b4 += 1)
                  {
                    byte newDamage;
                    byte nVal = (byte)val;
                    byte currentUnitVal = this.intelligence[this.cityGenerals[thisUnit][b4]] > this.force[this.cityGenerals[thisUnit][b4]] ? this.intelligence[this.cityGenerals[thisUnit][b4]] : this.force[this.cityGenerals[thisUnit][b4]];
                    // rank how urgent this unit is; higher ranks win
                    int eventVal = this.loyalty[this.cityGenerals[thisUnit][b4]];
                    // Ranks 1 to 7 replace the pick only if they beat the current rank, and only
                    // if the larger of intelligence and force is above the pick's value
                    // (rank 1 also accepts an equal value). Rank 8 has no rank test, so a later
                    // rank-8 member with a higher value replaces an earlier one.
                    newDamage = (currentUnitVal >= 80) && (currentUnitVal > nVal) && (eventVal <= 35) ? (byte)8 : (overflowDamage < 8) && (currentUnitVal >= 80) && (currentUnitVal > nVal) && (eventVal <= 50) ? (byte)7 : (overflowDamage < 7) && (currentUnitVal > nVal) && (eventVal <= 35) ? (byte)6 : (overflowDamage < 6) && (currentUnitVal >= 80) && (currentUnitVal > nVal) && (eventVal <= 70) ? (byte)5 : (overflowDamage < 5) && (currentUnitVal > nVal) && (eventVal < 50) ? (byte)4 : (overflowDamage < 4) && (currentUnitVal >= 90) && (currentUnitVal > nVal) && (eventVal < 90) ? (byte)3 : (overflowDamage < 3) && (currentUnitVal >= 80) && (currentUnitVal > nVal) && (eventVal < 90) ? (byte)2 : (overflowDamage < 2) && (currentUnitVal >= nVal) && (eventVal < 70) ? (byte)1 : overflowDamage;
                    if(newDamage > 0)
                    {
                      this.currentCity = thisUnit;
                      this.actingGeneral = this.cityGenerals[thisUnit][b4];
                      val = this.intelligence[this.actingGeneral] > this.force[this.actingGeneral] ? this.intelligence[this.actingGeneral] : this.force[this.actingGeneral];
                      overflowDamage = newDamage;
                    }
                  }
                }
              }
              byte moda = (byte)(nextRandom() % 10);
              // Rank sets the chance of acting for non-negative rolls: ranks 1-2 act on 1 roll in
              // 10, ranks 3-4 on 3 in 10, rank 5 on half, and rank 6 and up always.
              switch(overflowDamage)
              {
              case 0:
                break;

              case 1:
              case 2:
                if(moda >= 9)
                  this.pendingCommand = 8;
                break;

              case 3:
              case 4:
                if(moda >= 7)
                  this.pendingCommand = 8;
                break;

              case 5:
                if(moda >= 5)
                  this.pendingCommand = 8;
                break;

              default:
                this.pendingCommand = 8;
                break;
              }
            }
          }
          if(this.pendingCommand == 8)
          {
            // Stock in treasures is used first and gives rollLoyaltyGain(200); otherwise 100 attack
            // points pay for rollLoyaltyGain(100).
            if(this.treasures[this.currentCity] > 0)
            {
              this.loyalty[this.actingGeneral] += rollLoyaltyGain(200);
              this.treasures[this.currentCity] -= 1;
            }
            else
            {
              this.loyalty[this.actingGeneral] += rollLoyaltyGain(100);
              this.gold[this.currentCity] -= 100;
            }
            // loyalty is a byte, so the += above wraps past 127. A result over 99, or one wrapped
            // to zero or below, is pinned at 99. Example: 90 plus a roll of 50 is 140, wraps to
            // -116 and becomes 99.
            if(this.loyalty[this.actingGeneral] > 99 || this.loyalty[this.actingGeneral] <= 0)
              this.loyalty[this.actingGeneral] = 99;
            continue;
          }

          // shift points into a weak cell from a strong neighbour
          int boolIdx2;
          balanceSearch:
          {
            if(this.mode == 1)
            {
              if((nextRandom() % 3) <= 0)
              {
                for(byte b7 = 0; b7 < this.cityCounts[this.actingFaction]; b7 += 1)
                {
                  byte thisUnit = this.factionCities[this.actingFaction][b7];
                  // A frontier cell whose attack plus morale is under 400 draws from a friendly
                  // neighbour. The source is a frontier neighbour with 1500 or more (flag 1) or an
                  // interior one with 800 or more (flag 0), and the first match is taken.
                  if(isFrontier(thisUnit) && ((this.gold[thisUnit] + this.food[thisUnit]) < 400))
                  {
                    for(byte inNeighborIndex = 0; inNeighborIndex < this.adjacencyCounts[thisUnit]; inNeighborIndex += 1)
                    {
                      byte maneuverNeighbor = this.adjacency[thisUnit][inNeighborIndex];
                      if(this.rulers[this.actingFaction] == this.cityOwners[maneuverNeighbor])
                      {
                        int fromFrontier;
                        if(isFrontier(maneuverNeighbor) && (this.gold[maneuverNeighbor] + this.food[maneuverNeighbor]) >= 1500)
                        {
                          fromFrontier = 1;
                        }
                        else
                        {
                          if(isFrontier(maneuverNeighbor) || (this.gold[maneuverNeighbor] + this.food[maneuverNeighbor]) < 800)
                            continue;
                          fromFrontier = 0;
                        }
                        this.pendingCommand = 12;
                        this.currentCity = thisUnit;
                        this.targetCity = maneuverNeighbor;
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
              short minDeltaFull = 10000;
              int bestDelta = 0;
              this.currentCity = 0;
              this.targetCity = 0;
              if((nextRandom() % 2) > 1)
              {
                boolIdx2 = 0;
              }
              else
              {
                for(byte iB = 0; iB < this.frontierCount; iB += 1)
                {
                  byte thisUnit = this.frontierCities[iB];
                  // Tiers, strongest first: 4 is morale under 200, 3 is attack points under 200, 2
                  // is a total under 1000, 1 is a total under 4000. minDeltaFull keeps the value
                  // of the cell picked so far. A later cell must be lower in its own tier's
                  // measure, and a lower tier never replaces a higher one.
                  if(this.food[thisUnit] < 200 && this.food[thisUnit] < minDeltaFull)
                  {
                    byte mostD2Alys = 0;
                    byte fillStack = 0;
                    short distMost = -1;
                    short distStack = -1;
                    for(byte bN = 0; bN < this.adjacencyCounts[thisUnit]; bN += 1)
                    {
                      byte thisEdge = this.adjacency[thisUnit][bN];
                      if(this.cityOwners[thisEdge] == this.cityOwners[thisUnit])
                      {
                        if(!isFrontier(thisEdge))
                        {
                          if(this.food[thisEdge] > distMost)
                          {
                            distMost = this.food[thisEdge];
                            mostD2Alys = thisEdge;
                          }
                        }
                        else if((distMost < 1000) && (this.food[thisEdge] > distStack))
                        {
                          distStack = this.food[thisEdge];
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
                      this.targetCity = mostD2Alys;
                      temp543B = 0;
                    }
                    else if((distStack - distMost) >= 500 && distStack >= 600)
                    {
                      this.targetCity = fillStack;
                      temp543B = 1;
                    }
                    else if(distMost >= 400)
                    {
                      this.targetCity = mostD2Alys;
                      temp543B = 0;
                    }
                    else
                      temp543B = -1;
                    if(temp543B >= 0)
                    {
                      this.currentCity = thisUnit;
                      minDeltaFull = this.food[thisUnit];
                      bestDelta = 4;
                      chosenSource = temp543B;
                      continue;
                    }
                  }
                  if(bestDelta < 4 && this.gold[thisUnit] < 200 && this.gold[thisUnit] < minDeltaFull)
                  {
                    byte mostD2Alys = 0;
                    byte fillStack = 0;
                    short distMost = -1;
                    short distStack = -1;
                    for(byte bN = 0; bN < this.adjacencyCounts[thisUnit]; bN += 1)
                    {
                      byte thisEdge = this.adjacency[thisUnit][bN];
                      if(this.cityOwners[thisEdge] == this.cityOwners[thisUnit])
                      {
                        if(!isFrontier(thisEdge))
                        {
                          if(this.gold[thisEdge] > distMost)
                          {
                            distMost = this.gold[thisEdge];
                            mostD2Alys = thisEdge;
                          }
                        }
                        else if((distMost < 1000) && (this.gold[thisEdge] > distStack))
                        {
                          distStack = this.gold[thisEdge];
                          fillStack = thisEdge;
                        }
                      }
                    }
                    int temp543B;
                    if(distMost >= 1000)
                    {
                      this.targetCity = mostD2Alys;
                      temp543B = 0;
                    }
                    else if((distStack - distMost) >= 500 && distStack >= 600)
                    {
                      this.targetCity = fillStack;
                      temp543B = 1;
                    }
                    else if(distMost >= 400)
                    {
                      this.targetCity = mostD2Alys;
                      temp543B = 0;
                    }
                    else
                      temp543B = -1;
                    if(temp543B >= 0)
                    {
                      this.currentCity = thisUnit;
                      minDeltaFull = this.gold[thisUnit];
                      bestDelta = 3;
                      chosenSource = temp543B;
                      continue;
                    }
                  }
                  int nearAlyLand = this.gold[thisUnit] + this.food[thisUnit];
                  if(nearAlyLand < minDeltaFull)
                  {
                    if(bestDelta < 3 && nearAlyLand < 1000)
                    {
                      byte mostD2Alys = 0;
                      byte fillStack = 0;
                      int distMost = -1;
                      int distStack = -1;
                      for(byte bN = 0; bN < this.adjacencyCounts[thisUnit]; bN += 1)
                      {
                        byte thisEdge = this.adjacency[thisUnit][bN];
                        if(this.cityOwners[thisEdge] == this.cityOwners[thisUnit])
                        {
                          if(!isFrontier(thisEdge))
                          {
                            if((this.gold[thisEdge] + this.food[thisEdge]) > distMost)
                            {
                              distMost = this.gold[thisEdge] + this.food[thisEdge];
                              mostD2Alys = thisEdge;
                            }
                          }
                          else if((distMost < 1500) && ((this.gold[thisEdge] + this.food[thisEdge]) > distStack))
                          {
                            distStack = this.gold[thisEdge] + this.food[thisEdge];
                            fillStack = thisEdge;
                          }
                        }
                      }
                      int temp543B;
                      // Tier 2 uses totals with thresholds of 1500 and 800.
                      if(distMost >= 1500)
                      {
                        this.targetCity = mostD2Alys;
                        temp543B = 0;
                      }
                      else if((distStack - distMost) >= 800 && distStack >= 1500)
                      {
                        this.targetCity = fillStack;
                        temp543B = 1;
                      }
                      else if(distMost >= 800)
                      {
                        this.targetCity = mostD2Alys;
                        temp543B = 0;
                      }
                      else
                        temp543B = -1;
                      if(temp543B >= 0)
                      {
                        this.currentCity = thisUnit;
                        minDeltaFull = (short)(this.gold[thisUnit] + this.food[thisUnit]);
                        bestDelta = 2;
                        chosenSource = temp543B;
                        continue;
                      }
                    }
                    int totalStrength = this.gold[thisUnit] + this.food[thisUnit];
                    if(bestDelta < 2 && totalStrength < 4000)
                    {
                      byte mostD2Alys = 0;
                      byte fillStack = 0;
                      int distMost = -1;
                      int distStack = -1;
                      for(byte bN = 0; bN < this.adjacencyCounts[thisUnit]; bN += 1)
                      {
                        byte thisEdge = this.adjacency[thisUnit][bN];
                        if(this.cityOwners[thisEdge] == this.cityOwners[thisUnit])
                        {
                          if(!isFrontier(thisEdge))
                          {
                            if((this.gold[thisEdge] + this.food[thisEdge]) > distMost)
                            {
                              distMost = this.gold[thisEdge] + this.food[thisEdge];
                              mostD2Alys = thisEdge;
                            }
                          }
                          else if((distMost < 2000) && ((this.gold[thisEdge] + this.food[thisEdge]) > distStack))
                          {
                            distStack = this.gold[thisEdge] + this.food[thisEdge];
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
                        this.targetCity = mostD2Alys;
                        temp543B = 0;
                      }
                      else if((distStack - this.gold[thisUnit] - this.food[thisUnit]) >= 1000 && distStack >= 3000)
                      {
                        this.targetCity = fillStack;
                        temp543B = 1;
                      }
                      else if(distMost >= 1000)
                      {
                        this.targetCity = mostD2Alys;
                        temp543B = 0;
                      }
                      else
                        temp543B = -1;
                      if(temp543B >= 0)
                      {
                        this.currentCity = thisUnit;
                        minDeltaFull = (short)(this.gold[thisUnit] + this.food[thisUnit]);
                        bestDelta = 1;
                        chosenSource = temp543B;
                      }
                    }
                  }
                }
                // Tiers 3 and 4 always act, tier 2 on half the rolls, tier 1 on 1 roll in 5.
                if((bestDelta > 2) || ((bestDelta == 2) && ((nextRandom() % 2) > 0)) || ((bestDelta == 1) && ((nextRandom() % 5) > 3)))
                  this.pendingCommand = 12;
                boolIdx2 = chosenSource;
              }
            }
            else
            {
              int chosenSource = 0;
              short minDeltaFull = 10000;
              int bestDelta = 0;
              this.currentCity = 0;
              this.targetCity = 0;
              for(byte iB = 0; iB < this.frontierCount; iB += 1)
              {
                byte thisUnit = this.frontierCities[iB];
                if(this.food[thisUnit] < 200 && this.food[thisUnit] < minDeltaFull)
                {
                  byte mostD2Alys = 0;
                  byte fillStack = 0;
                  short distMost = -1;
                  short distStack = -1;
                  for(byte bN = 0; bN < this.adjacencyCounts[thisUnit]; bN += 1)
                  {
                    byte thisEdge = this.adjacency[thisUnit][bN];
                    if(this.cityOwners[thisEdge] == this.cityOwners[thisUnit])
                    {
                      if(!isFrontier(thisEdge))
                      {
                        if(this.food[thisEdge] > distMost)
                        {
                          distMost = this.food[thisEdge];
                          mostD2Alys = thisEdge;
                        }
                      }
                      else if((distMost < 1000) && (this.food[thisEdge] > distStack))
                      {
                        distStack = this.food[thisEdge];
                        fillStack = thisEdge;
                      }
                    }
                  }
                  int temp543B;
                  if(distMost >= 1000)
                  {
                    this.targetCity = mostD2Alys;
                    temp543B = 0;
                  }
                  else if((distStack - distMost) >= 500 && distStack >= 600)
                  {
                    this.targetCity = fillStack;
                    temp543B = 1;
                  }
                  else if(distMost >= 400)
                  {
                    this.targetCity = mostD2Alys;
                    temp543B = 0;
                  }
                  else
                    temp543B = -1;
                  if(temp543B >= 0)
                  {
                    this.currentCity = thisUnit;
                    minDeltaFull = this.food[thisUnit];
                    bestDelta = 4;
                    chosenSource = temp543B;
                    continue;
                  }
                }
                if(bestDelta < 4 && this.gold[thisUnit] < 200 && this.gold[thisUnit] < minDeltaFull)
                {
                  byte mostD2Alys = 0;
                  byte fillStack = 0;
                  short distMost = -1;
                  short distStack = -1;
                  for(byte bN = 0; bN < this.adjacencyCounts[thisUnit]; bN += 1)
                  {
                    byte thisEdge = this.adjacency[thisUnit][bN];
                    if(this.cityOwners[thisEdge] == this.cityOwners[thisUnit])
                    {
                      if(!isFrontier(thisEdge))
                      {
                        if(this.gold[thisEdge] > distMost)
                        {
                          distMost = this.gold[thisEdge];
                          mostD2Alys = thisEdge;
                        }
                      }
                      else if((distMost < 1000) && (this.gold[thisEdge] > distStack))
                      {
                        distStack = this.gold[thisEdge];
                        fillStack = thisEdge;
                      }
                    }
                  }
                  int temp543B;
                  if(distMost >= 1000)
                  {
                    this.targetCity = mostD2Alys;
                    temp543B = 0;
                  }
                  else if((distStack - distMost) >= 500 && distStack >= 600)
                  {
                    this.targetCity = fillStack;
                    temp543B = 1;
                  }
                  else if(distMost >= 400)
                  {
                    this.targetCity = mostD2Alys;
                    temp543B = 0;
                  }
                  else
                    temp543B = -1;
                  if(temp543B >= 0)
                  {
                    this.currentCity = thisUnit;
                    minDeltaFull = this.gold[thisUnit];
                    bestDelta = 3;
                    chosenSource = temp543B;
                    continue;
                  }
                }
                int nearAlyLand = this.gold[thisUnit] + this.food[thisUnit];
                if(nearAlyLand < minDeltaFull)
                {
                  int combinedSource;
                  // pickSupportNeighbor and pickStrongNeighbor return a negative value when no
                  // source qualifies.
                  if(bestDelta < 3 && nearAlyLand < 1000 && (combinedSource = pickSupportNeighbor(thisUnit)) >= 0)
                  {
                    this.currentCity = thisUnit;
                    minDeltaFull = (short)(this.gold[thisUnit] + this.food[thisUnit]);
                    bestDelta = 2;
                    chosenSource = combinedSource;
                  }
                  else
                  {
                    int totalStrength = this.gold[thisUnit] + this.food[thisUnit];
                    int reserveSource;
                    if(bestDelta < 2 && totalStrength < 4000 && (reserveSource = pickStrongNeighbor(thisUnit)) >= 0)
                    {
                      this.currentCity = thisUnit;
                      minDeltaFull = (short)(this.gold[thisUnit] + this.food[thisUnit]);
                      bestDelta = 1;
                      chosenSource = reserveSource;
                    }
                  }
                }
              }
              if((bestDelta > 2) || ((bestDelta == 2) && ((nextRandom() % 2) > 0)) || ((bestDelta == 1) && ((nextRandom() % 5) > 3)))
                this.pendingCommand = 12;
              boolIdx2 = chosenSource;
            }
          }

          if(this.pendingCommand == 12)
          {
            takeSuppliesFromTarget(boolIdx2);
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
        // aiActionsTaken is cleared so the next faction starts with no actions taken.
        this.aiActionsTaken = 0;
        // phase 3, left by planTurn, is handled as on the player side: initBattle, repeat the
        // round index, then resolveRulerLoss.
        if(this.phase == 3)
        {
          initBattle();
          round--;
          resolveRulerLoss();
          if(this.phase == 99)
          {
            this.phase = 0;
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

    /**
     * This thread loads three data files and runs a menu input loop until phase changes. It then plays
     * rounds of turns that apply random unit events, growth, healing and scheduled group changes.
     */

    private short[] eventTurns = {
            192, 192, 194, 195, 196, 197, 197, 198, 199, 199,
            200, 201, 202, 203, 203, 203, 204, 204, 205, 205,
            208, 208, 209, 210, 210, 210
    };
    private short[] eventIds2 = {
            138, 140, 160, 172, 179, 190, 191, 194, 200, 201,
            204, 210, 211, 212, 213, 214, 215, 216, 217, 218,
            219, 220, 222, 225, 226, 227
    };
    private short[] eventTargets = {
            0x0045, 0x0001, 0x0001, 0x0001, 0x0039, 0x0001,
            0x0045, 0x0005, 0x0004, 0x0045, 0x003D, 0x003D,
            0x003D, 0x0006, 0x003D, 0x003F, 0x003D, 0x0005,
            0x003D, 0x0005, 0x00A2, 0x003F, 0x00A2, 0x00D3,
            0x00A1, 0x00A4
    };
    public byte[][] skillTable = {
            {24, 25, 26, 27},
            {26, 27, 28, 29},
            {26, 27, 28, 30},
            {24, 25, 26, 27},
            {24, 25, 26, 27},
            {24, 25, 26, 27},
    };

    /**
     * uVal is halved before scaling, so a weight just under max removes almost half. Example: 200
     * with weight 45 and max 90 gives 45*100/90 = 50.
     */
    private static int proportion(int uVal, byte weight, int max)
    {
        return weight * (uVal / 2) / max;
    }

    /**
     * run() calls this after refresh(19) for each announcement.
     */
    private void waitKeyThenShowMap()
    {
        waitForKey();
        refresh((byte) 4);
    }

    private void lowerPublicOrder(byte unit)
    {
        // A result below 0 is clamped, so publicOrder is never left negative by this call.
        publicOrder[unit] -= nextRandom() % 15;
        if (publicOrder[unit] < 0)
        {
            publicOrder[unit] = 0;
        }
    }

    private short loseRandomShare(short hp, int uVal, int decay)
    {
        int loss;

        // When loss is 0 or less, hp comes back unchanged and nextRandom() % loss is never
        // evaluated, so small or zero values can't divide by zero. Example: hp 90 with uVal 2 and
        // decay 3 gives loss 60, so at most 59 is removed.
        if ((loss = hp * uVal / decay) > 0)
        {
            return (short) (hp - (nextRandom() % loss));
        }
        return hp;
    }

    /**
     * v7 always starts at 0, so each branch adds 4/5, 3/5, 2/5 or 1/5 of total. With population
     * capped at 990000, uVal3*125 stays well inside int.
     */
    private static int computeIncome(int uVal, int uVal2, int uVal3)
    {
        int bonusA;
        // The multiply binds before the shift, so this is (bonusA*uVal)*2/5/125. Example:
        // population 40000 gives bonusA 250. With a uVal of 100 that adds 80, so total is 330. A
        // uVal2 above 90 adds 4/5 of that (264), returning 594. With uVal2 50 or below it returns
        // 330.
        int uVal5 = ((bonusA = uVal3 * 125 / 20000) * uVal << 1) / 5 / 125;
        int total = bonusA + uVal5;
        int v7 = 0;
        if (uVal2 > 90)
        {
            v7 = (v7 + (total << 2)) / 5;
        }
        else if (uVal2 > 80)
        {
            v7 = (v7 + total * 3) / 5;
        }
        else if (uVal2 > 70)
        {
            v7 = (v7 + (total << 1)) / 5;
        }
        else if (uVal2 > 50)
        {
            v7 = (v7 + total) / 5;
        }
        return total + v7;
    }

    public final void run() {
        try {
            for (byte army = 0; army < 8; army++) {
                factionYetToAct[army] = 1;
            }
            // Slot 8 is cleared separately from armies 0..7. Its row of 37 matches unit ids 0..36,
            // so these arrays need at least 9 entries.
            factionIds[8] = 0;
            rulers[8] = 0;
            cityCounts[8] = 0;
            factionCities[8] = new byte[37];

            parseData(readResource("/lib114.jg"), 3);
            parseData(readResource("/lib115.jg"), 1);
            String data116 = readResource("/lib116.jg");
            // Collection is requested after the third read and before its parse, so buffers from
            // the earlier reads can be reclaimed first.
            System.gc();
            parseData(data116, 2);

            // Commands 229..231 become due at turn 189 and, once due, are moved to the overflow
            // list of group 1.
            for (short commandId = 229; commandId < 232; commandId++) {
                generalIds[commandId] = 0;
                appearYear[commandId] = 189;
                appearCity[commandId] = 1;
                generalMarked[commandId] = false;
            }

            loadRecords();

            readLocalSaveLabel(1);
            view.setScreen((byte) 1);
            // handle input until the phase changes
            long timePrev = System.currentTimeMillis();
            while (true) {
                if (view.keyAction > 0) {
                    view.handleTitleKeys();
                }
                if (phase > 0) {
                    break;
                }
                // Clearing after each pass means a key is handled at most once.
                view.keyAction = 0;
                long timeDelta = System.currentTimeMillis() - timePrev;
                // This keeps the menu loop to at most one pass per 100 ms. An interrupted sleep is
                // ignored and the loop simply goes on.
                if (timeDelta < 100) {
                    try {
                        synchronized (this) {
                            sleep(100 - timeDelta);
                        }
                    } catch (Exception e) {
                    }
                }
                view.repaint();
                timePrev = System.currentTimeMillis();
            }
            // Phase 1 from the menu is consumed so the turn loop can run. Any other non-zero phase
            // ends that loop at its first phase check.
            if (phase == 1) {
                phase = 0;
            }
            for (; ; ) {
                while (currentMonth <= 12) {
                    playTurns();
                    if (phase != 0) {
                        break;
                    }

                    turnPass = 0;
                    candidateCount = 0;
                    // every unit belongs to the player's commander
                    boolean ready = true;
                    for (byte unit = 1; unit < 37; unit++) {
                        if (cityOwners[unit] != rulers[playerIndex]) {
                            ready = false;
                            break;
                        }
                    }
                    // The victory check runs before the defeat check, so a turn that meets both
                    // reports code 0.
                    if (ready) {
                        actionCode = 0;
                        refresh((byte) 23);
                        pumpFrames();
                        phase = 1;
                        break;
                    }

                    if (cityCounts[playerIndex] == 0) {
                        actionCode = 1;
                        refresh((byte) 23);
                        pumpFrames();
                        phase = 1;
                        break;
                    }

                    currentMonth++;
                    for (short unit = 1; unit < 37; unit++) {
                        // After the increment, turns 3..10 of a round give each unit 1..36 a
                        // 4-in-500 chance. Outside that window, or when nobody is picked, the
                        // fallback below gives each unit a 2-in-1000 chance.
                        if ((currentMonth > 2 && currentMonth < 11 && (nextRandom() % 500 < 4))) {
                            candidates[candidateCount++] = (byte) (unit);
                        }
                    }
                    if (candidateCount <= 0) {
                        for (short unit = 1; unit < 37; unit++) {
                            if ((nextRandom() % 1000) <= 1) {
                                candidates[candidateCount++] = (byte) (unit);
                            }
                        }
                    } else {
                        for (short unit = 0; unit < candidateCount; unit++) {
                            byte enemyCommanderCandidate = candidates[unit];
                            if (disasterPrevention[enemyCommanderCandidate] < 90) {
                                gold[enemyCommanderCandidate] -= proportion(gold[enemyCommanderCandidate], disasterPrevention[enemyCommanderCandidate], 90);
                                food[enemyCommanderCandidate] -= proportion(food[enemyCommanderCandidate], disasterPrevention[enemyCommanderCandidate], 90);
                                publicOrder[enemyCommanderCandidate] -= proportion(publicOrder[enemyCommanderCandidate], disasterPrevention[enemyCommanderCandidate], 90);
                            }
                            if (disasterPrevention[enemyCommanderCandidate] < 99) {
                                commerce[enemyCommanderCandidate] -= proportion(commerce[enemyCommanderCandidate], disasterPrevention[enemyCommanderCandidate], 99);
                                agriculture[enemyCommanderCandidate] -= proportion(agriculture[enemyCommanderCandidate], disasterPrevention[enemyCommanderCandidate], 99);
                            }
                            if (disasterPrevention[enemyCommanderCandidate] > 0) {
                                // This subtracts x/10+1, which never exceeds x for x of 1 or more.
                                // So a positive value can reach 0 but never goes below it, for
                                // example 45 becomes 40 and 1 becomes 0. The stats above are
                                // scaled with the value from before this drop.
                                disasterPrevention[enemyCommanderCandidate] -= disasterPrevention[enemyCommanderCandidate] / 10 + 1;
                            }
                        }
                        actionCode = nextRandom() % 3 + 6;
                        refresh((byte) 19);
                        waitKeyThenShowMap();
                        candidateCount = 0;
                    }

                    // Only fallback picks from the second draw reach this block, because the else
                    // branch above already cleared candidateCount. The first set is announced with
                    // code 6..8 and this set with code 9.
                    if (candidateCount > 0) {
                        for (short unit = 0; unit < candidateCount; unit++) {
                            byte enemyCommanderCandidate = candidates[unit];
                            if (disasterPrevention[enemyCommanderCandidate] < 90) {
                                cityTroops[enemyCommanderCandidate] = 0;
                                for (byte unit2 = 0; unit2 < generalCount[enemyCommanderCandidate]; unit2++) {
                                    soldiers[cityGenerals[enemyCommanderCandidate][unit2]] -= proportion(soldiers[cityGenerals[enemyCommanderCandidate][unit2]], disasterPrevention[enemyCommanderCandidate], 90);
                                    cityTroops[enemyCommanderCandidate] += soldiers[cityGenerals[enemyCommanderCandidate][unit2]];
                                }
                                reserveTroops[enemyCommanderCandidate] -= proportion(reserveTroops[enemyCommanderCandidate], disasterPrevention[enemyCommanderCandidate], 90);
                                publicOrder[enemyCommanderCandidate] -= proportion(publicOrder[enemyCommanderCandidate], disasterPrevention[enemyCommanderCandidate], 90);
                            }
                            if (disasterPrevention[enemyCommanderCandidate] < 99) {
                                population[enemyCommanderCandidate] -= proportion(population[enemyCommanderCandidate], disasterPrevention[enemyCommanderCandidate], 99);
                            }
                            if (disasterPrevention[enemyCommanderCandidate] > 0) {
                                disasterPrevention[enemyCommanderCandidate] -= disasterPrevention[enemyCommanderCandidate] / 10 + 1;
                            }
                        }
                        actionCode = 9;
                        refresh((byte) 19);
                        waitKeyThenShowMap();
                        candidateCount = 0;
                    }
                    boolean canBeWounded = false;
                    for (short unit = 1; unit < 37; unit++) {
                        if (cityOwners[unit] > 0) {
                            byte enemyCommanderCandidate = (byte) (unit);
                            if (publicOrder[enemyCommanderCandidate] < 15) {
                                // Chance falls as publicOrder rises. At 0 it is 20 in 100, at 14 it is
                                // 11. At 15..29 it is 10 down to 6. At 30..39 it is 2 then 1. At
                                // 40..59 it is per thousand: 2 at 40..44, 1 at 45..49, and none
                                // from 50, where the threshold reaches 1000. From 60 on, units are
                                // never picked.
                                canBeWounded = ((nextRandom() % 100) >= (80 + ((publicOrder[enemyCommanderCandidate] * 10) / 15)));
                            } else if (publicOrder[enemyCommanderCandidate] < 30) {
                                canBeWounded = ((nextRandom() % 100) >= (90 + ((publicOrder[enemyCommanderCandidate] - 15) / 3)));
                            } else if (publicOrder[enemyCommanderCandidate] < 40) {
                                canBeWounded = ((nextRandom() % 100) >= (98 + ((publicOrder[enemyCommanderCandidate] - 30) / 5)));
                            } else if (publicOrder[enemyCommanderCandidate] < 60) {
                                canBeWounded = ((nextRandom() % 1000) >= (998 + ((publicOrder[enemyCommanderCandidate] - 40) / 5)));
                            } else {
                                canBeWounded = false;
                            }
                            if (canBeWounded) {
                                candidates[candidateCount++] = (byte) unit;
                            }
                        }
                    }
                    // The tier is chosen by publicOrder before lowerPublicOrder lowers it. Lower tiers lose
                    // more: 100 soldiers can end anywhere in 35..100 below 15, 51..100 at 15..29,
                    // and 81..100 from 30.
                    if (candidateCount > 0) {
                        for (short unit = 0; unit < candidateCount; unit++) {
                            byte enemyCommanderCandidate = candidates[unit];
                            int damageMax = 0;
                            if (publicOrder[enemyCommanderCandidate] < 15) {
                                population[enemyCommanderCandidate] /= 3;
                                agriculture[enemyCommanderCandidate] /= 3;
                                commerce[enemyCommanderCandidate] /= 3;
                                gold[enemyCommanderCandidate] /= 2;
                                food[enemyCommanderCandidate] /= 2;
                                lowerPublicOrder(enemyCommanderCandidate);
                                reserveTroops[enemyCommanderCandidate] = loseRandomShare(reserveTroops[enemyCommanderCandidate], 2, 3);
                                for (byte unit2 = 0; unit2 < generalCount[enemyCommanderCandidate]; unit2++) {
                                    soldiers[cityGenerals[enemyCommanderCandidate][unit2]] = loseRandomShare(soldiers[cityGenerals[enemyCommanderCandidate][unit2]], 2, 3);
                                    damageMax += soldiers[cityGenerals[enemyCommanderCandidate][unit2]];
                                }
                                cityTroops[enemyCommanderCandidate] = (short) damageMax;
                            } else if (publicOrder[enemyCommanderCandidate] < 30) {
                                population[enemyCommanderCandidate] /= 2;
                                agriculture[enemyCommanderCandidate] /= 2;
                                commerce[enemyCommanderCandidate] /= 2;
                                gold[enemyCommanderCandidate] = (short) ((gold[enemyCommanderCandidate] * 3) / 7);
                                food[enemyCommanderCandidate] = (short) ((food[enemyCommanderCandidate] * 3) / 7);
                                lowerPublicOrder(enemyCommanderCandidate);
                                reserveTroops[enemyCommanderCandidate] = loseRandomShare(reserveTroops[enemyCommanderCandidate], 1, 2);
                                for (byte unit2 = 0; unit2 < generalCount[enemyCommanderCandidate]; unit2++) {
                                    soldiers[cityGenerals[enemyCommanderCandidate][unit2]] = loseRandomShare(soldiers[cityGenerals[enemyCommanderCandidate][unit2]], 1, 2);
                                    damageMax += soldiers[cityGenerals[enemyCommanderCandidate][unit2]];
                                }
                                cityTroops[enemyCommanderCandidate] = (short) damageMax;
                            } else {
                                population[enemyCommanderCandidate] = (population[enemyCommanderCandidate] << 1) / 3;
                                agriculture[enemyCommanderCandidate] = (short) (((agriculture[enemyCommanderCandidate] << 1) / 3));
                                commerce[enemyCommanderCandidate] = (short) (((commerce[enemyCommanderCandidate] << 1) / 3));
                                gold[enemyCommanderCandidate] = (short) (gold[enemyCommanderCandidate] / 7);
                                food[enemyCommanderCandidate] = (short) (food[enemyCommanderCandidate] / 7);
                                lowerPublicOrder(enemyCommanderCandidate);
                                reserveTroops[enemyCommanderCandidate] = loseRandomShare(reserveTroops[enemyCommanderCandidate], 1, 5);
                                for (byte unit2 = 0; unit2 < generalCount[enemyCommanderCandidate]; unit2++) {
                                    soldiers[cityGenerals[enemyCommanderCandidate][unit2]] = loseRandomShare(soldiers[cityGenerals[enemyCommanderCandidate][unit2]], 1, 5);
                                    damageMax += soldiers[cityGenerals[enemyCommanderCandidate][unit2]];
                                }
                                cityTroops[enemyCommanderCandidate] = (short) damageMax;
                            }
                        }
                        actionCode = 13;
                        refresh((byte) 19);
                        waitKeyThenShowMap();
                        candidateCount = 0;
                    }
                    // armies other than the player's grow each turn
                    if (mode >= 2) {
                        for (int enemyCommanderIndex = 1; enemyCommanderIndex < 8; enemyCommanderIndex++) {
                            if (factionIds[enemyCommanderIndex] > 0 && factionIds[enemyCommanderIndex] != playerIndex) {
                                for (int unit = 0; unit < cityCounts[enemyCommanderIndex]; unit++) {
                                    byte enemyRandom = factionCities[enemyCommanderIndex][unit];
                                    int stat = nextRandom() % 4;
                                    int gain = nextRandom() % 5 + 1;
                                    switch (stat) {
                                        case 0:
                                            agriculture[enemyRandom] += gain;
                                            if (agriculture[enemyRandom] > 999) {
                                                agriculture[enemyRandom] = 999;
                                            }
                                            break;
                                        case 1:
                                            commerce[enemyRandom] += gain;
                                            if (commerce[enemyRandom] > 999) {
                                                commerce[enemyRandom] = 999;
                                            }
                                            break;
                                        case 2:
                                            population[enemyRandom] += gain * 500;
                                            if (population[enemyRandom] > 990000) {
                                                population[enemyRandom] = 990000;
                                            }
                                            break;
                                        case 3:
                                            // Gains of 1..5 become 1..3 here. Since byte holds up
                                            // to 127, 99+3 can't wrap before the cap check.
                                            disasterPrevention[enemyRandom] += gain / 2 + 1;
                                            if (disasterPrevention[enemyRandom] > 99) {
                                                disasterPrevention[enemyRandom] = 99;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // This growth stops once publicOrder reaches 60, so from this
                                    // source publicOrder tops out at 60. That lines up with the wound
                                    // check, which never picks 60 and above.
                                    int uVal = nextRandom();
                                    if (publicOrder[enemyRandom] < 30) {
                                        publicOrder[enemyRandom] += (uVal % 4) + 2;
                                    } else if (publicOrder[enemyRandom] < 40) {
                                        publicOrder[enemyRandom] += (uVal % 2) + 1;
                                    } else if (publicOrder[enemyRandom] < 60) {
                                        publicOrder[enemyRandom] += uVal % 2;
                                    }
                                }
                            }
                        }
                    }
                    if (currentMonth == 4) {
                        for (byte unit = 1; unit < 37; unit++) {
                            int addHp;
                            // The sum is built in int so the 9999 cap is applied before narrowing
                            // to short. These checks fire once per round, since currentMonth passes
                            // through 4 and 10 exactly once.
                            if ((addHp = gold[unit] + computeIncome(commerce[unit], publicOrder[unit], population[unit]))
                                    > 9999) {
                                gold[unit] = 9999;
                            } else {
                                gold[unit] = (short) (addHp);
                            }
                        }
                        actionCode = 10;
                        refresh((byte) 19);
                        waitKeyThenShowMap();
                    } else if (currentMonth == 10) {
                        for (byte unit = 1; unit < 37; unit++) {
                            int addHp;
                            if ((addHp = food[unit] + computeIncome(agriculture[unit], publicOrder[unit], population[unit]))
                                    > 9999) {
                                food[unit] = 9999;
                            } else {
                                food[unit] = (short) (addHp);
                            }
                        }
                        actionCode = 11;
                        refresh((byte) 19);
                        waitKeyThenShowMap();
                    }
                    for (short unit = 1; unit < 232; unit++) {
                        if (energy[unit] < maxEnergy[unit]) {
                            // Refill is a tenth of the maximum, so a maxEnergy below 10 gives 0
                            // and never refills. Values set to 99 elsewhere reach at most 98+9,
                            // which still fits in a byte before the cap.
                            energy[unit] += (maxEnergy[unit] / 10);
                            if (energy[unit] > maxEnergy[unit]) {
                                energy[unit] = maxEnergy[unit];
                            }
                        }
                    }
                    for (short allyIndex = (short) (allyCount - 1); allyIndex >= 0; allyIndex--) {
                        allianceMonths[allyIndex]--;
                        // Each entry counts down once per round. On reaching 0 it is announced
                        // only when its group is in 1..7, and it is removed either way.
                        if (allianceMonths[allyIndex] <= 0) {
                            for (byte enemyCommanderCandidate = 1; enemyCommanderCandidate <= 7; enemyCommanderCandidate++) {
                                if (enemyCommanderCandidate == allyFactions[allyIndex]) {
                                    actionCode = 14;
                                    targetFaction = enemyCommanderCandidate;
                                    refresh((byte) 19);
                                    waitKeyThenShowMap();
                                    break;
                                }
                            }
                            // allynum decrements
                            allyCount--;
                            allyFactions[allyIndex] = allyFactions[allyCount];
                            allianceMonths[allyIndex] = allianceMonths[allyCount];
                        }
                    }
                    // From turn 210 on, these are random per-turn checks. Each applies only while
                    // the player commands that group and the literal member id is present.
                    if (currentYear >= 210) {
                        if ((nextRandom() % 100) < 2 && rulers[playerIndex] == cityOwners[14]) {
                            for (int enemyCommanderCandidate = 0; enemyCommanderCandidate < generalCount[14]; enemyCommanderCandidate++)
                            {
                                short unit;
                                if ((unit = cityGenerals[14][enemyCommanderCandidate]) == 55)
                                {
                                    intelligence[unit] = 99;
                                    charisma[unit] = 99;
                                    force[unit] = 99;
                                    maxEnergy[unit] = 99;
                                }
                            }
                        }

                        if ((nextRandom() % 100) < 3 && rulers[playerIndex] == cityOwners[2]) {
                            for (int enemyCommanderCandidate = 0; enemyCommanderCandidate < generalCount[2]; enemyCommanderCandidate++) {
                                short unit;
                                if ((unit = cityGenerals[2][enemyCommanderCandidate]) == 193) {
                                    intelligence[unit] = 99;
                                    charisma[unit] = 99;
                                    force[unit] = 99;
                                    maxEnergy[unit] = 99;
                                }
                            }
                        }
                    }
                    for (short army = 0; army < 8; army++) {
                        factionYetToAct[army] = 1;
                    }
                }
                if (phase != 0) {
                    break;
                }
                // start the next round
                currentMonth = 1;
                currentYear++;
                short seednow1 = currentYear;

                // Commands whose appearYear equals the new currentYear lose their soldiers. When
                // appearCity is above 0, they are also appended to that group's overflow list.
                for (short commandId = 1; commandId < 232; commandId++) {
                    if (appearYear[commandId] == seednow1) {
                        soldiers[commandId] = 0;
                        if (appearCity[commandId] > 0) {
                            byte enemyRundom = appearCity[commandId];
                            hiddenGenerals[enemyRundom] = appendShort(hiddenGenerals[enemyRundom], hiddenCount[enemyRundom], commandId);
                            hiddenCount[enemyRundom]++;
                        }
                    }
                }
                byte enemyCommanderCandidate;
                // The three event arrays are parallel and must all keep 26 entries to match this
                // bound. eventTurns is non-decreasing, so several events can fire on one turn.
                for (byte event = 0; event < 26; event++) {
                    enemyCommanderCandidate = 0;

                    if (eventTurns[event] == currentYear) {
                        short event2 = eventIds2[event];
                        short target = 0;
                        // The search stops at the first group from 1 to 36 whose members include
                        // the target. An event whose target sits in no group is skipped.
                        for (byte unit = 1; unit < 37; unit++) {
                            for (byte unit2 = 0; unit2 < generalCount[unit]; unit2++) {
                                if (cityGenerals[unit][unit2] == eventTargets[event]) {
                                    target = eventTargets[event];
                                    enemyCommanderCandidate = unit;
                                    break;
                                }
                            }
                            if (enemyCommanderCandidate > 0) {
                                break;
                            }
                        }
                        if (enemyCommanderCandidate == 0) {
                            continue;
                        }
                        // Groups hold at most 10 members, so each cityGenerals row needs at least 10
                        // slots. Any further arrival goes to the overflow list instead, and is
                        // announced only when the first branch is taken and the group's cityOwners
                        // equals the player's id.
                        if (generalCount[enemyCommanderCandidate] < 10) {
                            cityGenerals[enemyCommanderCandidate][generalCount[enemyCommanderCandidate]++] = event2;
                            if (cityOwners[enemyCommanderCandidate] == rulers[playerIndex]) {
                                actionCode = 12;
                                actingGeneral = event2;
                                targetGeneral = target;
                                refresh((byte) 19);
                                waitKeyThenShowMap();
                            }
                        } else {
                            hiddenGenerals[enemyCommanderCandidate] = appendShort(hiddenGenerals[enemyCommanderCandidate], hiddenCount[enemyCommanderCandidate], event2);
                            hiddenCount[enemyCommanderCandidate]++;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends run() and with it the thread.
            e.toString();
        }
    }

    // reads a UTF-8 resource of at most 12000 bytes; null on failure
    private String readResource(String fileName) {
        // Only the bytes from this single read call are decoded. A missing or empty resource
        // throws inside the try, which leaves fileData null.
        byte[] i = new byte[12000];
        int l;
        String fileData = null;
        try {
            InputStream inputStream = this.getClass().getResourceAsStream(fileName);
            l = inputStream.read(i, 0, 12000);
            inputStream.close();
            fileData = new String(i, 0, l, "UTF-8");
        } catch (Exception e) {
        }
        return fileData;
    }

    /**
     * Game state kept as parallel arrays: the same index in different arrays describes one table row.
     * Ids 229 to 231 are the player slots that writeSlots and readSlots move to and from a byte
     * buffer.
     */

    /**
     * Per group, up to 37 table-1 row numbers. Only the first cityCounts[group] entries are in
     * use.
     */
    /**
     * cityGenerals holds up to 10 member ids per table-1 row, with generalCount giving how many are
     * used. hiddenGenerals grows one entry at a time through appendShort, with hiddenCount as its count.
     */
    /**
     * The first allyCount entries are group indexes into rulers.
     */
    public short resultPortrait;
    public String resultText;
    /**
     * Indexed by id - 229, so entry 0 belongs to id 229.
     */

    /**
     * Parses one comma-separated table. n picks table 1, 2 or 3. Rows start at 1, so index 0 of
     * every array is never filled. Table 3 must come before table 1, which uses rulers and the
     * factionCities arrays it creates. Table 1 must come before table 2, which appends into
     * cityGenerals and hiddenCount. The first exception ends parsing, and rows already read keep their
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
                            cityLabels[row] = GameText.cityNames[row];
                            cityIds[row] = (byte) row;
                            hiddenCount[row] = 0;
                            foundCount[row] = 0;
                            generalCount[row] = 0;
                            cityGenerals[row] = new short[10];
                            facilities[row] = 0;
                            break;
                        }

                        case 0x01: {
                            cityOwners[row] = Short.parseShort(token);
                            if (cityOwners[row] > 0) {
                                // Only groups 1 to 7 are matched. A row whose group id matches
                                // none of them joins no member list.
                                for (byte group = 1; group < 8; group++) {
                                    if (cityOwners[row] == rulers[group]) {
                                        // cityIds[row] was set to the row number in column 0, so
                                        // this stores the row number.
                                        factionCities[group][cityCounts[group]++] = cityIds[row];
                                    }
                                }

                            }
                            break;
                        }

                        case 0x03: {
                            governors[row] = Short.parseShort(token);
                            break;
                        }

                        case 0x05: {
                            publicOrder[row] = Byte.parseByte(token);
                            break;
                        }

                        case 0x06: {
                            gold[row] = Short.parseShort(token);
                            break;
                        }

                        case 0x07: {
                            food[row] = Short.parseShort(token);
                            break;
                        }

                        case 0x08: {
                            agriculture[row] = Short.parseShort(token);
                            break;
                        }

                        case 0x09: {
                            commerce[row] = Short.parseShort(token);
                            break;
                        }

                        case 0x0a: {
                            population[row] = Integer.parseInt(token);
                            break;
                        }

                        case 0x0b: {
                            disasterPrevention[row] = Byte.parseByte(token);
                            break;
                        }

                        case 0x0c: {
                            generalCount[row] = 0;
                            break;
                        }

                        case 0x0d: {
                            cityTroops[row] = Short.parseShort(token);
                            break;
                        }

                        case 0x0e: {
                            reserveTroops[row] = Short.parseShort(token);
                            break;
                        }

                        case 0x0f: {
                            treasures[row] = Byte.parseByte(token);
                            break;
                        }

                        case 0x10: {
                            if (Byte.parseByte(token) == 1) {
                                facilities[row] |= 1;
                            }
                            break;
                        }

                        case 0x11: {
                            if (Byte.parseByte(token) == 1) {
                                facilities[row] |= 2;
                            }
                            break;
                        }

                        case 0x12: {
                            if (Byte.parseByte(token) == 1) {
                                facilities[row] |= 4;
                            }
                            break;
                        }

                        case 0x13: {
                            if (Byte.parseByte(token) == 1) {
                                facilities[row] |= 8;
                            }
                            break;
                        }

                        case 0x14: {
                            shopTier[row] = Byte.parseByte(token);
                            break;
                        }

                        case 0x15: {
                            battleShopTier[row] = Byte.parseByte(token);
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
                            generalIds[row] = row;
                            break;
                        }

                        case 0x01: {
                            names[row] = token;
                            break;
                        }

                        case 0x02: {
                            generalLevels[row] = (byte) Integer.parseInt(token);
                            break;
                        }

                        case 0x03: {
                            troopTypes[row] = (byte) Integer.parseInt(token);
                            break;
                        }

                        case 0x04: {
                            soldiers[row] = (short) Integer.parseInt(token);
                            break;
                        }

                        case 0x05: {
                            energy[row] = (byte) Integer.parseInt(token);
                            maxEnergy[row] = energy[row];
                            break;
                        }

                        case 0x06: {
                            intelligence[row] = (byte) Integer.parseInt(token);
                            break;
                        }

                        case 0x07: {
                            force[row] = (byte) Integer.parseInt(token);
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
                            charisma[row] = (byte) Integer.parseInt(token);
                            break;
                        }

                        case 0x0b: {
                            loyalty[row] = (byte) Integer.parseInt(token);
                            break;
                        }

                        case 0x0c: {
                            // Stored in hundreds: a field of 5 becomes 500. Fields above 327 wrap
                            // in the short cast.
                            experience[row] = (short) (Integer.parseInt(token) * 100);
                            break;
                        }

                        case 0x0d: {
                            weapons[row] = (byte) Integer.parseInt(token);
                            break;
                        }

                        case 0x0e: {
                            mounts[row] = (byte) Integer.parseInt(token);
                            break;
                        }

                        case 0x0f: {
                            appearYear[row] = (short) Integer.parseInt(token);
                            break;
                        }

                        case 0x10: {
                            appearCity[row] = (byte) Integer.parseInt(token);
                            break;
                        }

                        case 0x11: {
                            // Only rows with 189 in column 0x0f are linked into the table-1 row
                            // named in column 0x10, so those columns must precede this one. "0"
                            // appends the id to hiddenGenerals and counts it in hiddenCount. "1" adds it
                            // to cityGenerals, which has 10 slots.
                            if (appearYear[row] == 189) {
                                byte skipCounter = appearCity[row];
                                if (token.trim().compareTo("0") == 0) {
                                    hiddenGenerals[skipCounter] = appendShort(hiddenGenerals[skipCounter], hiddenCount[skipCounter], generalIds[row]);
                                    hiddenCount[skipCounter]++;
                                } else if (token.trim().compareTo("1") == 0) {
                                    cityGenerals[skipCounter][generalCount[skipCounter]++] = generalIds[row];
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
                            factionIds[row] = Byte.parseByte(token);
                            // Each group gets room for 37 member rows.
                            factionCities[row] = new byte[37];
                            break;
                        }

                        case 0x01: {
                            rulers[row] = Short.parseShort(token);
                            break;
                        }

                        case 0x03: {
                            cityCounts[row] = 0;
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
                slotRulerIds[slot] = (short) ((record[1] << 8) | (record[0] & 255));
                slotMonths[slot] = record[2];
                slotYears[slot] = (short) ((record[4] << 8) | (record[3] & 255));
                // slotRulerIds[slot] must be a valid index into names.
                slotRulerNames[slot] = names[slotRulerIds[slot]];

                // Ids of 229 and above take their display name from the record instead of the
                // names table.
                if (slotRulerIds[slot] >= 229) {

                    byte length = record[7];
                    byte[] nameBytes = new byte[length - 1];

                    for (byte j = 0; j < length - 1; ++j) {
                        nameBytes[j] = record[j + 8];
                    }

                    slotRulerNames[slot] = new String(nameBytes, "UTF-8");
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

    public final void choosePlayerFaction(byte playerIndex) {
        this.playerIndex = playerIndex;
        phase = 1;
        view.setScreen((byte) 4);
    }

    /**
     * A unit is on the team when its group id equals rulers of one of the first allyCount groups
     * in allyFactions.
     */
    public final boolean isAlliedCity(byte unit) {
        for (byte idx = 0; idx < allyCount; idx++) {
            if (cityOwners[unit] == rulers[allyFactions[idx]]) {
                return true;
            }
        }

        return false;
    }

    /**
     * The total is a short and wraps above 32767.
     */
    public final short sumSoldiers(short[] ids, byte count) {
        short total = 0;
        for (byte idx = 0; idx < count; idx++) {
            total = (short) (total + soldiers[ids[idx]]);
        }
        return total;
    }

    private void refresh(byte screen) {
        view.setScreen(screen);
        view.repaint();
        inputArmed = true;
    }

    private void resetState() {
        scriptStep = 0;
        pendingCommand = 0;
        singleSelect = true;
        pickCancelable = true;
        rosterCity = currentCity;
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
    private void finishCommand() {
        resetState();
        commandsLeft--;
        if (commandsLeft <= 0) {
            pendingCommand = 0;
            phase = 3;
            refresh((byte) 4);
            return;
        }
        // Only units outside the player's group run selectRulerCity before the redraw.
        if (cityOwners[currentCity] != rulers[playerIndex]) {
            selectRulerCity();
        }
        refresh((byte) 6);
    }

    public final void showResultMessage(short resultPortrait, String resultText) {
        this.resultPortrait = resultPortrait;
        this.resultText = resultText;
        refresh((byte) 10);
    }

    private void promptDomesticCost() {
        if (actionCode > gold[currentCity]) {
            actionCode = gold[currentCity];
        }
        refresh((byte) 13);
    }

    /**
     * The cost is deducted with no check against the points left. The stat is capped at 999 and
     * the level at 99.
     */
    private void developAgriculture(byte unit, short item, int cost) {
        int gain = rollDevelopGain(item, cost);
        gold[unit] -= cost;
        agriculture[unit] += gain;
        if (agriculture[unit] > 999) {
            agriculture[unit] = 999;
        }
        if (publicOrder[unit] < 99) {
            publicOrder[unit]++;
        }
    }

    private void developCommerce(byte unit, short item, int cost) {
        int gain = rollDevelopGain(item, cost);
        gold[unit] -= cost;
        commerce[unit] += gain;
        if (commerce[unit] > 999) {
            commerce[unit] = 999;
        }
        if (publicOrder[unit] < 99) {
            publicOrder[unit]++;
        }
    }

    /**
     * Gain is 1 unless intelligence is at least 12. For example, intelligence 40 and cost 50 give 2000
     * / 100 = 20 and half = 10, so gain = 10 + r % 11.
     */
    private void buildFloodControl(byte unit, short item, int cost) {
        int gain = 1;
        if (intelligence[item] >= 12) {
            gain = intelligence[item] * cost / 100;
            int half = gain / 2;
            gain = half + nextRandom() % ((gain - half) + 1);
        }
        gold[unit] -= cost;
        disasterPrevention[unit] += gain;
        if (disasterPrevention[unit] > 99) {
            disasterPrevention[unit] = 99;
        }
    }

    /**
     * With intelligence 20 and cost 500, gain is 100 and half is 50, so gain = 50 + r % 50 and is
     * then scaled by 100. The result is capped at 990000.
     */
    private void growPopulation(byte unit, short item, int cost) {
        int gain = 1000;

        if (intelligence[item] >= 17) {
            gain = intelligence[item] * cost / 100;
            int half = gain / 2;
            gain = half + nextRandom() % ((gain - 1) - half + 1);
            gain *= 100;
        }

        gold[unit] -= cost;
        population[unit] += gain;
        if (population[unit] > 990000) {
            population[unit] = 990000;
        }
        if (publicOrder[unit] < 99) {
            publicOrder[unit]++;
        }
    }

    /**
     * Mood above 99 makes defense 10000, so no hit can land. For example, attacker 80 against
     * defense 20 gives 60. The hit lands only when 60 > r % 30, and then r % 60 = 45 becomes 4 * 9
     * = 36, then 7, then 8. Mood is lowered by that amount, not below 0.
     */
    private boolean trySowDiscord(short attacker, short target) {
        byte attackerLevel = intelligence[attacker];
        int defense = intelligence[target];
        byte mood = loyalty[target];

        if (mood > 99) {
            defense = 10000;
        } else if (mood > 96) {
            defense += 50;
        } else if (mood > 89) {
            defense += 20;
        }
        int damage = attackerLevel - defense;

        // With a non-negative nextRandom(), a difference of zero or less always takes this
        // branch, so the modulus below stays positive.
        if (damage <= nextRandom() % 30) {
            damage = 0;
        } else {
            damage = nextRandom() % damage;
            damage = (damage / 10) * 9;
            damage = damage / 5;
            damage++;
        }

        if (damage > 0) {
            loyalty[target] -= damage;

            if (loyalty[target] < 0) {
                loyalty[target] = 0;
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
        int base = 100 - loyalty[unit];
        int offset = (base + 50) / 2;

        if (base == offset) {
            offset = nextRandom() % 3 - 1;
        } else if (loyalty[unit] > 50) {
            offset = nextRandom() % (offset - base);
        } else {
            base = nextRandom() % (base - offset);
        }

        loyalty[unit] = (byte) (base + offset);
    }

    /**
     * Mood above 35 never recruits. With mood 20 and publicOrder 30 against 25, chance is 15 + 5 = 20.
     * A successful recruit re-rolls the target's mood.
     */
    private boolean canRecruit(short recruiter, short target) {
        byte recruiterLevel = intelligence[recruiter];
        byte targetLevel = intelligence[target];
        byte mood = loyalty[target];

        if (mood > 35) {
            return false;
        }
        int chance = (35 - mood) + (recruiterLevel - targetLevel);

        if (chance >= nextRandom() % 20) {
            randomizeMood(target);
            return true;
        }

        return false;
    }

    /**
     * member is expected in fromGroup's list. The list is closed up by shifting left, and member
     * is added to toGroup, which has 10 slots. Both scores move by the member's soldiers value. An
     * emptied group leaves its side's member list, and its group id and leader are zeroed.
     * Otherwise the first remaining member becomes leader.
     */
    private boolean tryEnticeGeneral(byte toGroup, byte fromGroup, short recruiter, short member) {
        if (canRecruit(recruiter, member)) {
            int index;

            for (index = 0; (index < generalCount[fromGroup]) && (cityGenerals[fromGroup][index] != member); index++);
            generalCount[fromGroup]--;

            for (int j = index; j < generalCount[fromGroup]; j++) {
                cityGenerals[fromGroup][j] = cityGenerals[fromGroup][j + 1];
            }
            cityGenerals[toGroup][generalCount[toGroup]] = member;
            generalCount[toGroup]++;
            cityTroops[fromGroup] = (short) (cityTroops[fromGroup] - soldiers[member]);
            cityTroops[toGroup] = (short) (cityTroops[toGroup] + soldiers[member]);
            if (generalCount[fromGroup] == 0) {
                byte side = findGroupIndex(cityOwners[fromGroup]);
                for (index = 0; (index < cityCounts[side]) && (factionCities[side][index] != fromGroup); index++);
                cityCounts[side]--;
                for (int j = index; j < cityCounts[side]; j++) {
                    factionCities[side][j] = factionCities[side][j + 1];
                }
                cityOwners[fromGroup] = 0;
                governors[fromGroup] = 0;
            } else {
                governors[fromGroup] = cityGenerals[fromGroup][0];
            }
            return true;
        }
        return false;
    }

    /**
     * Lasts 6 to 12 for intelligence from 30 to 70, and 6 to 10 otherwise.
     */
    private int rollDuration(short unit) {
        if ((intelligence[unit] >= 30) && (intelligence[unit] <= 70)) {
            return 6 + (nextRandom() % 7);
        }
        return 6 + (nextRandom() % 5);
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
            if (generalIds[i] > 0) {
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
                byte terrain = generalLevels[i];
                buffer[offset++] = terrain;
                buffer[offset++] = force[i];
                buffer[offset++] = (byte) soldiers[i];
                buffer[offset++] = (byte) (soldiers[i] >> 8);
                buffer[offset++] = energy[i];
                buffer[offset++] = healBonus[i];
                buffer[offset++] = agilities[i];
                buffer[offset++] = intelligence[i];
                buffer[offset++] = loyalty[i];
                buffer[offset++] = (byte) experience[i];
                buffer[offset++] = (byte) (experience[i] >> 8);
                buffer[offset++] = weapons[i];
                buffer[offset++] = mounts[i];
                buffer[offset++] = troopTypes[i];
                buffer[offset++] = maxEnergy[i];
                buffer[offset++] = charisma[i];
                // customPortraits is indexed from 0 for id 229.
                buffer[offset++] = (byte) customPortraits[i - 229];
                buffer[offset++] = (byte) (customPortraits[i - 229] >> 8);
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
        slotRulerIds[actionCode] = rulers[playerIndex];
        slotRulerNames[actionCode] = names[rulers[playerIndex]];
        slotMonths[actionCode] = currentMonth;
        slotYears[actionCode] = currentYear;
        scriptStep += 1;
        runCommandScript();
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
                generalIds[i] = i;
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

                generalLevels[i] = buffer[offset++];
                force[i] = buffer[offset++];
                soldiers[i] = (short) ((buffer[offset + 1] << 8) | (buffer[offset] & 255));
                offset += 2;
                energy[i] = buffer[offset++];
                healBonus[i] = buffer[offset++];
                agilities[i] = buffer[offset++];
                intelligence[i] = buffer[offset++];
                loyalty[i] = buffer[offset++];
                experience[i] = (short) ((buffer[offset + 1] << 8) | (buffer[offset] & 255));
                offset += 2;
                weapons[i] = buffer[offset++];
                mounts[i] = buffer[offset++];
                troopTypes[i] = buffer[offset++];
                maxEnergy[i] = buffer[offset++];
                charisma[i] = buffer[offset++];
                customPortraits[i - 229] = (short) ((buffer[offset + 1] << 8) | (buffer[offset] & 255));
                offset += 2;
            } else {
                generalIds[i] = 0;
            }
        }
        return offset;
    }

    /// Item names, by the same index as itemPrices: weapons 0..7 and 14, armour 8..13, 15 and 31,
    /// horses 16..23, books 24..30. 5, 6, 7, 14 and 31 are the treasures of GameText.itemNames.
    public String[] weaponNames = {
            "短剑", "长剑", "长枪", "大刀", "方天戟", "七星剑", "青釭剑", "倚天剑",
            "皮甲", "藤甲", "铁甲", "锁子甲", "鱼鳞甲", "明光铠", "龙牙刀", "玄铁铠",
            "驽马", "黄骠马", "青鬃马", "大宛马", "乌骓马", "的卢马", "绝影马", "赤兔马",
            "论语", "孙子兵法", "六韬", "三略", "吴子", "尉缭子", "孟德新书", "龙鳞宝铠"
    };
    /// Item prices, by the weaponNames index.
    public short[] itemPrices = {
            50,70,120,180,250,
            0,0,0,60,
            100,150,200,240,260,
            0,500,80,100,120,
            200,250,300,500,500,
            50,80,100,150,200,
            250,500,0
    };

    public byte[][] weaponStock = {
            { 0,1,2,3 },
            { 1,2,3,4 },
            { 1,2,3,4 },
            { 0,1,2,3 },
            { 0,1,2,3 },
            { 0,1,2,3 }
    };
    public byte[][] armourStock = {
            { 8,9,10,11 },
            { 10,11,12,13 },
            { 10,11,12,13 },
            { 8,9,10,11 },
            { 8,9,10,15 },
            { 8,9,10,11 }
    };
    public byte[][] horseStock = {
            { 16,17,18,19 },
            { 18,19,20,21 },
            { 18,19,20,21 },
            { 16,17,18,23 },
            { 17,18,19,20 },
            { 16,17,18,22 }
    };
    /**
     * One-shot input gate: takeFlag clears it, so each handler acts once per arming. Code that
     * needs the next handler to run sets it to true first.
     */

    private synchronized void loadSave()
    {
        byte[] scratch = loadedSave;
        // The save is little-endian. 16-bit fields mask only the low byte, so the high byte keeps
        // the sign. Example: bytes 0x34, 0x12 read as 0x1234 = 4660.
        int cursor = 4;    // Skip the 4-byte header
        // Starts at -1, so turnPass is one less than the number of zero flags. Example: three
        // zero flags give 2.
        turnPass = -1;

        // Read 8 slot flags
        for (byte i = 0; i < 8; i++) {
            factionYetToAct[i] = scratch[cursor++];
            if (factionYetToAct[i] == 0) {
                turnPass++;
            }
        }

        // Read player configuration
        playerIndex = scratch[cursor++];
        actingFaction = playerIndex;
        lastActingFaction = playerIndex;
        currentCity = scratch[cursor++];
        commandsLeft = scratch[cursor++];
        currentMonth = scratch[cursor++];
        currentYear = (short) (scratch[cursor+1] << 8 | scratch[cursor] & 0xFF);
        cursor += 2;
        mode = scratch[cursor++];

        // Load unit data (36 units, starting from index 1)
        for (byte k = 1; k < 37; k++) {
            cityOwners[k] = (short)(scratch[cursor+1] << 8 | scratch[cursor] & 0xFF);
            governors[k] = (short)(scratch[cursor+3] << 8 | scratch[cursor+2] & 0xFF);
            publicOrder[k] = scratch[cursor+4];
            int cursor1 = cursor + 5;

            gold[k] = (short)(scratch[cursor1+1] << 8 | scratch[cursor1] & 0xFF);
            food[k] = (short)(scratch[cursor1+3] << 8 | scratch[cursor1+2] & 0xFF);
            agriculture[k] = (short)(scratch[cursor1+5] << 8 | scratch[cursor1+4] & 0xFF);
            commerce[k] = (short)(scratch[cursor1+7] << 8 | scratch[cursor1+6] & 0xFF);

            cursor1 += 8;
            // The middle bytes are masked so sign extension cannot overwrite the higher bits. The
            // top byte needs no mask.
            population[k] =
                    scratch[cursor1+3] << 24 |
                            scratch[cursor1+2] << 16 & 0xFF0000 |
                            scratch[cursor1+1] << 8 & 0xFF00 |
                            scratch[cursor1] & 0xFF;

            cursor1 += 4;
            disasterPrevention[k] = scratch[cursor1];
            generalCount[k] = scratch[cursor1+1];
            hiddenCount[k] = scratch[cursor1+2];
            foundCount[k] = scratch[cursor1+3];
            cityTroops[k] = (short)(scratch[cursor1+5] << 8 | scratch[cursor1+4] & 0xFF);
            reserveTroops[k] = (short)(scratch[cursor1+7] << 8 | scratch[cursor1+6] & 0xFF);
            treasures[k] = scratch[cursor1+8];
            facilities[k] = scratch[cursor1+9];
            shopTier[k] = scratch[cursor1+10];

            // Each unit record has a fixed 28-byte part, then 2 bytes per member, reserve and
            // target entry. The lists come in member, reserve, target order, which differs from
            // the order of their counts.
            cursor = cursor1 + 11;
            // Load the group's member list
            for (short j = 0; j < generalCount[k]; j++) {
                // cityGenerals[k] is not reallocated, so it must already hold generalCount[k]
                // entries.
                cityGenerals[k][j] = (short)(scratch[cursor+1] << 8 | scratch[cursor] & 0xFF);
                cursor += 2;
            }

            // Load the reserve list
            if (foundCount[k] > 0) {
                // A new array is made only for a positive count. With a count of zero, the
                // previous array is left in place.
                foundGenerals[k] = new short[foundCount[k]];
            }
            for (short j = 0; j < foundCount[k]; j++) {
                foundGenerals[k][j] = (short) (scratch[cursor + 1] << 8 | scratch[cursor] & 0xFF);
                cursor += 2;
            }

            // Load the attack target list
            if (hiddenCount[k] > 0) {
                hiddenGenerals[k] = new short[hiddenCount[k]];
            }
            for (short j = 0; j < hiddenCount[k]; j++) {
                hiddenGenerals[k][j] = (short) (scratch[cursor + 1] << 8 | scratch[cursor] & 0xFF);
                cursor += 2;
            }
        }

        // Read 228 records of 13 bytes, starting from index 1
        for (short w = 1; w < 229; w++) {
            generalLevels[w] = scratch[cursor];
            force[w] = scratch[cursor + 1];
            soldiers[w] = (short) (scratch[cursor + 3] << 8 | scratch[cursor + 2] & 0xFF);
            energy[w] = scratch[cursor + 4];
            healBonus[w] = scratch[cursor + 5];
            agilities[w] = scratch[cursor + 6];
            intelligence[w] = scratch[cursor + 7];
            loyalty[w] = scratch[cursor + 8];
            experience[w] = (short) (scratch[cursor + 10] << 8 | scratch[cursor + 9] & 0xFF);
            weapons[w] = scratch[cursor + 11];
            mounts[w] = scratch[cursor + 12];
            cursor += 13;
        }

        // Read unit list and initialize unit groups
        int cursorNext = readSlots(scratch, cursor);
        // Group records start at the offset readSlots returns.
        for (byte k = 1; k <= 8; k++) {
            rulers[k] = (short) (scratch[cursorNext + 1] << 8 | scratch[cursorNext] & 0xFF);
            // Every count is reset, but factionIds[k] is rewritten only for a positive id, so a zero
            // slot keeps its old flag.
            cityCounts[k] = 0;
            cursorNext += 2;

            if (rulers[k] > 0) {
                // Collect the units belonging to this group
                for (short u = 1; u < 37; u++) {
                    if (cityOwners[u] == rulers[k]) {
                        factionCities[k][cityCounts[k]++] = (byte)u;
                    }
                }

                // Mark the group active when it has members
                if (cityCounts[k] != 0 && rulers[k] > 0) {
                    this.factionIds[k] = (byte) k;
                }
                else {
                    this.factionIds[k] = 0;
                }
            }
        }

        // Read the trailing pair list
        cursor = cursorNext;
        // A count of zero or less reads no pairs.
        allyCount = scratch[cursor++];
        for (byte k = 0; k < allyCount; k++) {
            allyFactions[k] = scratch[cursor++];
            allianceMonths[k] = scratch[cursor++];
        }
    }

    public final void runCommandScript()
    {
        while (true) {
            // Each pass reads the step at scriptStep in script row pendingCommand. Almost every case
            // returns after one step; only 99 and 100 fall through to the loop and run the next
            // step in the same call. Unlisted values, 7 included, return without advancing, so the
            // script waits there until a handler changes scriptStep.
            byte step = scriptCommands[pendingCommand][scriptStep];
            Runtime.getRuntime().gc();
            switch (step) {
                case 0:
                   resetView();
                    return;
                case 1:
                   finishCommand();
                    return;
                case 2:
                   view.cursorToCurrentCity();
                   refresh((byte)4);
                    return;
                case 3:
                    targetGeneral = actingGeneral;
                   refresh((byte)7);
                    return;
                case 4:
                    scriptStep++;
                   refresh((byte)10);
                    return;
                case 5:
                   refresh((byte)8);
                    return;
                case 6:
                   refresh((byte)14);
                    return;
                case 8:
                   refresh((byte)5);
                    return;
                case 9:
                   refresh((byte)15);
                    return;
                case 10:
                   searchCity(currentCity, actingGeneral);
                   refresh((byte)11);
                    scriptStep++;
                    return;
                case 11:
                   refresh((byte)12);
                    return;
                case 12:
                    actionCode = rollDomesticCost(actingGeneral);
                   promptDomesticCost();
                    return;
                case 13:
                    actionCode = rollFloodControlCost(actingGeneral);
                   promptDomesticCost();
                    return;
                case 14:
                   refresh((byte)16);
                    return;
                case 15:
                   refresh((byte)17);
                    return;
                case 16:
                   refresh((byte)9);
                    return;
                case 17:
                   refresh((byte)18);
                    return;
                case 83:
                   moveToFront(actingGeneral, currentCity);
                   showResultMessage(this.actingGeneral, GameText.eventMessages[2][3]);
                    // After promoting the unit, the script jumps to step 6 with the first selected
                    // unit as the target.
                    actingGeneral = selectedGenerals[0];
                    scriptStep = 6;
                    return;
                case 84:
                    // If actingGeneral is among the selected units, swap it into slot 0. If it is
                    // already first, nothing changes.
                    for (int k = 0; k < selectedGeneralCount; k++) {
                        if (selectedGenerals[k] == actingGeneral) {
                            selectedGenerals[k] = selectedGenerals[0];
                            selectedGenerals[0] = actingGeneral;
                        }
                    }
                    scriptStep++;
                   showResultMessage(this.actingGeneral, GameText.eventMessages[0][2]);
                    return;
                case 85:
                    // The cost is taken from the active band before checking the target slot. If
                    // the slot is already occupied, the cost stays deducted and only phase is set
                    // to 4.
                    gold[currentCity] -= playerGold;
                    food[currentCity] -= playerFood;
                    // An empty slot becomes a new band of the player. The first selected unit is
                    // its leader, the selected units are its members, and it receives the stored
                    // cost. The script then skips two steps and runs straight on through the
                    // recursive call.
                    if (cityOwners[targetCity] == 0) {
                        factionCities[playerIndex][cityCounts[playerIndex]++] = (byte)targetCity;
                        cityOwners[targetCity] = rulers[playerIndex];
                        governors[targetCity] = selectedGenerals[0];
                        generalCount[targetCity] = selectedGeneralCount;
                        for (byte k = 0; k < selectedGeneralCount; k++) {
                            cityGenerals[targetCity][k] = selectedGenerals[k];
                        }
                        cityTroops[targetCity] = sumSoldiers(selectedGenerals, selectedGeneralCount);
                        gold[targetCity] += playerGold;
                        food[targetCity] += playerFood;
                        currentCity = targetCity;
                        scriptStep += 2;
                        runCommandScript();
                        return;
                    }
                    phase = 4;
                    return;
                case 86:
                   loadSave();
                    saveJustLoaded = true;
                   resetView();
                    // After loading, the view is rebuilt from the new state.
                    return;
                case 87:
                   saveCurrent();
                    return;
                case 88:
                   restoreEnergy();
                   showResultMessage(this.actingGeneral, GameText.eventMessages[4][4]);
                    scriptStep++;
                    return;
                case 89:
                    // The price falls as intelligence rises: below 30 costs 30, below 60 costs 20,
                    // otherwise 10. Example: intelligence 45 costs 20.
                    int heal = 10;
                    if (intelligence[actingGeneral] < 30) {
                        heal = 30;
                    } else if (intelligence[actingGeneral] < 60) {
                        heal = 20;
                    }
                    if (gold[currentCity] >= heal) {
                        intelligence[actingGeneral] += rollDuration(actingGeneral);
                        gold[currentCity] -= heal;
                       showResultMessage(this.actingGeneral, GameText.eventMessages[4][3]);
                        scriptStep++;
                    }
                    else {
                       // Not enough funds sends the script back to step 3.
                       showResultMessage(this.actingGeneral, "资财不足");
                        scriptStep = 3;
                    }
                    return;
                case 90:
                    if (tryEnticeGeneral(currentCity, targetCity, actingGeneral, targetGeneral)) {
                       showResultMessage(this.actingGeneral, GameText.eventMessages[5][3]);
                    }
                    else {
                       showResultMessage(this.actingGeneral, GameText.eventMessages[5][2]);
                    }
                    scriptStep++;
                    return;
                case 91:
                    short target = rulers[targetFaction];
                    short follower = actingGeneral;
                    // Success chance is charisma squared over 100 minus the target's intelligence.
                    // Example: charisma 80 and intelligence 20 give 64 - 20 = 44, which beats any
                    // roll from 0 to 43.
                    int chance = charisma[follower] * charisma[follower] / 100 - intelligence[target];
                    if (chance > (nextRandom() % 100)) {
                        // On success a new pair with kind 12 is appended after the current
                        // allyCount entries.
                        allyFactions[allyCount] = targetFaction;
                        allianceMonths[allyCount] = 12;
                        allyCount++;
                        showResultMessage(this.actingGeneral, GameText.eventMessages[1][0]);
                    }
                    else {
                        showResultMessage(this.actingGeneral, GameText.eventMessages[1][1]);
                    }
                    scriptStep++;
                    return;
                case 92:
                    if (trySowDiscord(actingGeneral, targetGeneral)) {
                       showResultMessage(this.actingGeneral, GameText.eventMessages[5][1]);
                    } else {
                       showResultMessage(this.actingGeneral, GameText.eventMessages[5][0]);
                    }
                    scriptStep++;
                    return;
                case 93:
                    growPopulation(currentCity, actingGeneral, actionCode);
                   showResultMessage(this.actingGeneral, GameText.eventMessages[3][4]);
                    scriptStep++;
                    return;
                case 94:
                    buildFloodControl(currentCity, actingGeneral, actionCode);
                   showResultMessage(this.actingGeneral, GameText.eventMessages[3][3]);
                    scriptStep++;
                    return;
                case 95:
                    developCommerce(currentCity, actingGeneral, actionCode);
                   showResultMessage(this.actingGeneral, GameText.eventMessages[3][1]);
                    scriptStep++;
                    return;
                case 96:
                    developAgriculture(currentCity, actingGeneral, actionCode);
                   showResultMessage(this.actingGeneral, GameText.eventMessages[3][0]);
                    scriptStep++;
                    return;
                case 97:
                   moveToFrontIfReady(actingGeneral, currentCity);
                    scriptStep++;
                   showResultMessage(this.actingGeneral, GameText.eventMessages[2][3]);
                    return;
                case 98:
                    if (recruit(currentCity, actingGeneral,targetGeneral)) {
                       showResultMessage(this.actingGeneral, GameText.eventMessages[2][0]);
                    }
                    else {
                       showResultMessage(this.actingGeneral, GameText.eventMessages[2][1]);
                    }
                    scriptStep++;
                    return;
                case 99:
                   moveToFront(actingGeneral, currentCity);
                    scriptStep++;
                    break;
                case 100:
                    currentCity = targetCity;
                    scriptStep++;
                    break;
                default:
                    return;
            }
        }
    }

    /**
     * Returns true at most once per time inputArmed is set, and clears it. A handler that gets false
     * returns without doing anything.
     */
    private boolean takeFlag()
    {
        if (inputArmed) {
            inputArmed = false;
            return true;
        }
        return false;
    }

    public final void confirmTarget(byte cityId, int choice)
    {
        // Check the flag
        if (!takeFlag()) {
            return;
        }
        if (choice == 1) {
           resetView();
            return;
        }
        else {
            if (pendingCommand == 1 || pendingCommand == 3) {
                rosterCity = currentCity;
            }
            else {
                rosterCity = cityId;
            }
            // In phases 1 and 3 the actor stays the active band; otherwise the chosen slot also
            // acts.
            targetCity = cityId;
            scriptStep++;
           runCommandScript();
        }
    }

    public final void confirmGeneralPick(int choice)
    {
        short[] list;
        byte count;
        if (pendingCommand == 22) {
            // Phase 22 skips the flag check
        }
        else {
            if (!this.takeFlag()) {
                return;
            }
        }
        // The first call after applyMove walks the parked list in pickList. Later calls walk the
        // actor band's members.
        if (!listCityGenerals) {
            list = pickList;
            count = pickListCount;
            listCityGenerals = true;
        }
        else {
            list = this.cityGenerals[rosterCity];
            count = (byte)(generalCount[rosterCity]);
        }
        if (choice != 1) {
            // Takes the first still-marked unit and clears its mark, so repeated calls step
            // through the list. If none is marked, actingGeneral keeps its old value.
            for (byte k = 0; k < count; k++) {
                if (generalMarked[list[k]]) {
                    actingGeneral = list[k];
                    generalMarked[actingGeneral] = false;
                    break;
                }
            }
            // Phase 22 reports through phase and leaves the script position alone.
            if (pendingCommand == 22) {
                phase = 2;
                return;
            }
            // Phase 9 re-arms the gate so the next selection is accepted without new input.
            if (pendingCommand == 9) {
                inputArmed = true;
            }
            scriptStep++;
            rosterCity = currentCity;
           runCommandScript();
            return;
        }
        else {
            releaseTargets(list, count);
            if (pendingCommand == 22) {
                phase = 1;
                return;
            }
            else {
               resetView();
                return;
            }
        }
    }

    private void moveToFront(short generalId, byte city)
    {
        byte pos;
        for (pos = 0; pos < generalCount[city]; pos++) {
            if (cityGenerals[city][pos] == generalId) {
                break;
            }
        }
        // Shifts the entries ahead of generalId right by one and puts generalId first as the new leader. The
        // others keep their order. Example: [5,7,9] with generalId = 9 gives [9,5,7].
        for (byte k = pos; k > 0; k--) {
            cityGenerals[city][k] = cityGenerals[city][k - 1];
        }
        cityGenerals[city][0] = generalId;
        governors[city] = generalId;
    }

    private void moveToFrontIfReady(short generalId, byte city)
    {
        if (!takeFlag()) {
            return;
        }
        moveToFront(generalId,city);
    }

    private void recalcTotal(byte city)
    {
        cityTroops[city] = 0;
        for (byte k = 0; k < generalCount[city]; k++) {
            cityTroops[city] += soldiers[cityGenerals[city][k]];
        }
    }

    // Add selected units to selected band
    private void addUnitsToGroup()
    {
        for (byte k = 0; k < selectedGeneralCount; k++) {
            cityGenerals[targetCity][generalCount[targetCity]++] = selectedGenerals[k];
        }
        if (cityOwners[targetCity] == selectedGenerals[0]) {
            // Arms the gate so moveToFrontIfReady's takeFlag succeeds. The gate is consumed there,
            // so a later handler still needs fresh input.
            inputArmed = true;
            moveToFrontIfReady(selectedGenerals[0], targetCity);
        }
        // The band total is the sum of its members' soldiers, held in a short.
        recalcTotal(targetCity);
    }

    // Remove selected units from source band
    private void removeUnitsFromGroup()
    {
        byte i = 0;
        byte k1 = 0;
        // One-pass merge that keeps unselected members in order. It only works because selectedGenerals
        // lists the selected units in the same order as the band, which adjustMenuDepth
        // guarantees. Example: members [3,5,8,9] with selected [5,9] gives [3,8] and a count of 2.
        for (byte j = 0; j < generalCount[currentCity]; j++) {
            if (i < selectedGeneralCount && cityGenerals[currentCity][j] == selectedGenerals[i]) {
                i++;
            } else {
                cityGenerals[currentCity][k1++] = cityGenerals[currentCity][j];
            }
        }
        generalCount[currentCity] = k1;
        recalcTotal(currentCity);
    }

    // Dissolve the band entirely
    private void disbandGroup()
    {
        generalCount[currentCity] = 0;
        governors[currentCity] = 0;
        cityOwners[currentCity] = 0;
        cityTroops[currentCity] = 0;

        byte id = currentCity;
        short a = playerIndex;
        // The count is decremented first, so the shift reads index k + 1 only up to the old last
        // entry. This closes the gap left by the disbanded slot.
        cityCounts[a]--;
        byte j;
        for (j = 0; j < cityCounts[a]; j++) {
            if (factionCities[a][j] == id) {
                break;
            }
        }
        for (byte k = j; k < cityCounts[a]; k++) {
            factionCities[a][k] = factionCities[a][k + 1];
        }
    }

    public final void moveOption(int choice)
    {
        if (!takeFlag()) {
            return;
        }
        else {
            if (choice == 1) {
               resetView();
                return;
            }
            else {
                // In phase 1 confirming merges the whole active band into the target, empties the
                // source, and makes the target active.
                if (pendingCommand == 1) {
                    addUnitsToGroup();
                    disbandGroup();
                    currentCity = targetCity;
                    scriptStep = 4;
                }
                else {
                    actingGeneral = selectedGenerals[0];
                    scriptStep = 2;
                }
               runCommandScript();
            }
        }
    }

    private void releaseTargets(short[] generals, byte count)
    {
        for (byte k = 0; k < count; k++) {
            generalMarked[generals[k]] = false;
        }
    }

    public final void adjustMenuDepth(int choice)
    {
        if (!this.takeFlag()) {
            return;
        }
        if (choice != 1) {
            boolean capture = false;
            this.singleSelect = true;
            selectedGeneralCount = 0;
            // Collects the marked units in member order and clears their marks. capture records
            // that the leader (index 0) was among them.
            for (byte k = 0; k < this.generalCount[currentCity]; k++) {
                if (this.generalMarked[cityGenerals[currentCity][k]]) {
                    if (k == 0) {
                        capture = true;
                    }
                    selectedGenerals[selectedGeneralCount++] = this.cityGenerals[currentCity][k];
                    this.generalMarked[this.cityGenerals[currentCity][k]] = false;
                }
            }
            this.resultPortrait = selectedGenerals[0];
            if (pendingCommand == 1) {
                // In phase 1 the combined band may hold at most 10 units. Example: 4 selected plus
                // 7 already in the target is refused.
                if (selectedGeneralCount + generalCount[targetCity] > 10) {
                    showResultMessage(selectedGenerals[0], "移动武将数过多!");
                    scriptStep = 6;
                    return;
                } else {
                    resultText = GameText.eventMessages[0][0];
                }
            }
            // Partial move: the leader's presence decides whether the script resumes at step 2 or
            // step 4. The units are added to the target before the source list is compacted.
            if (selectedGeneralCount != this.generalCount[this.currentCity]) {
                if (pendingCommand == 1) {
                    if (capture) {
                        rosterCity = currentCity;
                        pickCancelable = false;
                        this.scriptStep = 2;
                    }
                    else {
                        this.scriptStep = 4;
                    }
                    addUnitsToGroup();
                    removeUnitsFromGroup();
                }
                else {
                    ++this.scriptStep;
                }
                runCommandScript();
                return;
            }
            // Everything was selected, so ask first. Re-arming the gate lets the confirmation
            // handler pass takeFlag.
            view.requestRedraw();
            inputArmed = true;
            view.repaint();
            return;
        }
        // Cancelling clears the marks on every member of the active band.
        releaseTargets(cityGenerals[currentCity], generalCount[currentCity]);
        this.resetView();
    }

    public final void confirmOrCancel(int choice)
    {
        if (!takeFlag()) {
            return;
        }
        if (choice == 1) {
           resetView();
            return;
        }
        else {
            scriptStep++;
           runCommandScript();
        }
    }

    public final void cycleSelection(int choice)
    {
        confirmOrCancel(choice);
    }

    public final void continueScript()
    {
        if (!takeFlag()) {
            return;
        }
        else {
           runCommandScript();
        }
    }

    public final void applyCost(int choice, short[] amounts)
    {
        if (!takeFlag()) {
            return;
        }
        if (choice == 1) {
           resetView();
            return;
        }
        else {
            // amounts needs at least three entries; each amount moves from the active band to the
            // target.
            gold[currentCity] -= amounts[0];
            food[currentCity] -= amounts[1];
            treasures[currentCity] -= amounts[2];
            gold[targetCity] += amounts[0];
            food[targetCity] += amounts[1];
            treasures[targetCity] += amounts[2];
            scriptStep++;
           showResultMessage(this.governors[currentCity], GameText.eventMessages[0][0]);
        }
    }

    public final void applyMove(short movedGold, short movedFood, int choice)
    {
        if (!takeFlag()) {
            return;
        }
        if (choice == 1) {
           resetView();
            return;
        }
        else {
            // Stored for step 85, which applies them after the target slot is checked.
            playerGold = movedGold;
            playerFood = movedFood;
            scriptStep = 6;
            resultText = GameText.eventMessages[0][2];
            if (selectedGeneralCount != generalCount[currentCity]) {
                // The leader stays behind. The moved units are parked in pickList, and listCityGenerals
                // is cleared, so the next confirmGeneralPick call walks that list instead of a band's
                // members.
                if (selectedGenerals[0] != governors[currentCity]) {
                    pickCancelable = false;
                    listCityGenerals = false;
                    for (int k = 0; k < selectedGeneralCount; k++) {
                        pickList[k] = selectedGenerals[k];
                    }
                    pickListCount = selectedGeneralCount;
                    scriptStep = 5;
                } else {
                    rosterCity = currentCity;
                    pickCancelable = false;
                    scriptStep = 3;
                }
                removeUnitsFromGroup();
            } else {
                // The whole band moved, so the source slot is emptied.
                disbandGroup();
            }
           runCommandScript();
        }
    }

    public final void applyResourceChange(short cost, int choice)
    {
        if (!takeFlag()) {
            return;
        }
        if (choice == 1) {
           resetView();
            return;
        } else {
            loyalty[actingGeneral] += rollLoyaltyGain(cost);
            // Any result above 99 or at or below 0 becomes 99, including a byte that wrapped past
            // 127.
            if (loyalty[actingGeneral] > 99 || loyalty[actingGeneral] <= 0) {
                loyalty[actingGeneral] = 99;
            }
            // A value of 200 costs one treasures instead of attack points.
            if (cost == 200) {
                treasures[currentCity]--;
            }
            else {
                gold[currentCity] -= cost;
            }
            scriptStep++;
           showResultMessage(this.actingGeneral, GameText.eventMessages[2][2]);
        }
    }

    public final void moveCursor(int choice)
    {
        confirmOrCancel(choice);
    }

    public final void confirmIndex(byte factionId, int choice)
    {
        if (!takeFlag()) {
            return;
        }
        if (choice == 1) {
           resetView();
            return;
        } else {
            targetFaction = factionId;
            scriptStep++;
           runCommandScript();
        }
    }

    public final void restartScript()
    {
        if (!takeFlag()) {
            return;
        } else {
            scriptStep = 0;
           runCommandScript();
        }
    }

    public final void finishExchange(int choice)
    {
        if (!takeFlag()) {
            return;
        }
        if (choice == 1) {
           resetView();
            return;
        } else {
           showResultMessage(this.governors[currentCity], GameText.eventMessages[4][0]);
            scriptStep++;
        }
    }

    public final void reportWeaponPurchase(int outcome)
    {
        if (!takeFlag()) {
            return;
        }
        // Codes 0 to 3 are handled; any other code still consumes the gate.
        switch (outcome) {
            case 0:
               showResultMessage(this.actingGeneral, GameText.eventMessages[4][1]);
                scriptStep++;
                break;
            case 1:
               resetView();
                break;
            case 2:
               showResultMessage(this.governors[currentCity], "资财不足");
                scriptStep = 3;
                break;
            case 3:
               showResultMessage(this.actingGeneral, "启禀主公,属下无法使用此武器");
                scriptStep = 3;
                break;
        }
    }

    public final void submitActionCode(int code)
    {
        if (!takeFlag()) {
            return;
        }
        // 5 cancels; any other code becomes actionCode for steps 93 to 96.
        if (code == 5) {
           resetView();
            return;
        } else {
            actionCode = code;
            scriptStep++;
           runCommandScript();
        }
    }

    public final void startCommand(byte command)
    {
        // scriptStep is not reset, so the new row resumes at the current position; restartScript
        // restarts at step 0.
        pendingCommand = command;
       runCommandScript();
    }

    public final boolean refuseIfNoGold()
    {
        // A band with no attack points is stopped, and the script returns to step 4.
        if (gold[currentCity] == 0) {
           showResultMessage(this.governors[currentCity], "资财不足");
            scriptStep = 4;
            return true;
        } else {
            return false;
        }
    }

    // Compact non-zero entries to the front and recompute the total
    private void collapseList(byte slot, short[] list, int size)
    {
        int e;
        // Finds the first zero within the 10 entries, then pulls later non-zero entries into the
        // gaps until size entries are filled. Example: [4,0,0,7,9] with size 3 gives [4,7,9,0,0].
        for (e = 0; e < 10 && list[e] != 0; e++) {
        }
        int w = e, j = e + 1;
        while (j < 10 && w < size) {
            if (list[j] != 0) {
                list[w] = list[j];
                list[j] = 0;
                w++;
            }
            j++;
        }
        cityTroops[slot] = sumSoldiers(list, (byte) size);
    }

    private void chooseLeader(byte groupIdx, short members[], byte memberCnt)
    {
        if(mode == 1)
        {
            governors[groupIdx] = members[0];
            return;
        }
        if(mode == 2)
        {
            byte leaderIdx = 0;
            short p = members[0];
            for(byte i = 1; i < memberCnt; i++)
                if(loyalty[p] < loyalty[members[i]])
                {
                    p = members[i];
                    leaderIdx = i;
                }

            governors[groupIdx] = p;
            // Moves the leader to the front and shifts the members before it up by one, keeping
            // their order.
            for(byte i = leaderIdx; i > 0; i--)
                members[i] = members[i - 1];

            members[0] = p;
            return;
        }
        // Prefer the strongest member whose event id is at least 70, else the one with the highest event id
        byte leaderIdx = 0;
        int highestFoeAbilities = 0;
        short p = 0;
        for(byte i = 0; i < memberCnt; i++)
            if(loyalty[members[i]] >= 70 && highestFoeAbilities < intelligence[members[i]] + force[members[i]])
            {
                highestFoeAbilities = intelligence[members[i]] + force[members[i]];
                p = members[i];
                leaderIdx = i;
            }

        if(highestFoeAbilities == 0)
        {
            leaderIdx = 0;
            p = members[0];
            for(byte i = 1; i < memberCnt; i++)
                if(loyalty[p] < loyalty[members[i]])
                {
                    p = members[i];
                    leaderIdx = i;
                }

        }
        governors[groupIdx] = p;
        for(byte i = leaderIdx; i > 0; i--)
            members[i] = members[i - 1];

        members[0] = p;
    }

    /**
     * Values are truncated by integer division. For 1000: level 96 gives 2000, 92 gives 1800, 87
     * gives 1500, 60 gives 1200, and 50 or below leaves 1000.
     */
    private static int scaleByLevel(byte level, int value)
    {
        if(level > 95)
            value <<= 1;
        else if(level > 90)
            value = value * 18 / 10;
        else if(level > 85)
            value = value * 15 / 10;
        else if(level > 50)
            value = value * 12 / 10;
        return value;
    }

    private void rollCasualties(short bIdx, int cap)
    {
        // Soldiers can only be lowered. The roll lies in 0..300 above a floor of min(soldiers, cap)
        // - 300, clamped at 0. For soldiers 500 and cap 400 the floor is 100, so the result is
        // 100..400.
        if(soldiers[bIdx] > 0)
        {
            if(soldiers[bIdx] < cap)
                cap = soldiers[bIdx];
            int floor;
            if((floor = cap - 300) < 0)
                floor = 0;
            int rolled;
            if((rolled = nextRandom() % 301 + floor) < soldiers[bIdx])
                soldiers[bIdx] = (short)rolled;
        }
        if(energy[bIdx] > 0)
            energy[bIdx] = (byte)(nextRandom() % energy[bIdx] + 1);
    }

    /**
     * Expects at least one target, because targets[i] is read after the loop even when it does not
     * run. Each earlier target takes part of the remaining count, so the shares add up to the
     * starting count.
     */
    private void shareExperience(short targets[], byte targetCount, short partCount)
    {
        byte i;
        for(i = 0; i < targetCount - 1; i++)
        {
            short bonus;
            if(partCount <= 0)
                partCount = 0;
            else
            {
                bonus = (short)(nextRandom() % partCount);
                short share = (short)(partCount - bonus);
                partCount = share;
                experience[targets[i]] += bonus;
                levelUpFromExperience(targets[i]);
            }
        }
        // The last target receives whatever is left
        experience[targets[i]] += partCount;
        levelUpFromExperience(targets[i]);
    }

    private void queueTarget(short attackerIdx)
    {
        randomizeMood(attackerIdx);
        // The mode 2 boost comes first, so 5 becomes 35 and then 50.
        if(mode == 2 && loyalty[attackerIdx] < 70)
            loyalty[attackerIdx] += 30;
        if(loyalty[attackerIdx] < 40)
            loyalty[attackerIdx] += 15;
        // No bounds check here; callers only queue while the group holds fewer than ten members.
        cityGenerals[targetCity][generalCount[targetCity]] = attackerIdx;
        generalCount[targetCity]++;
    }

    private byte joinGroup(short candidate, byte candidates[], byte candidateCount, byte targetGroup, short attackGroup)
    {
        // An unowned group is claimed for the attacker. The candidate becomes its only member and
        // leader, and the score restarts from that unit's soldiers.
        if(cityOwners[targetGroup] == 0)
        {
            byte groupIdx = findGroupIndex(attackGroup);
            factionCities[groupIdx][cityCounts[groupIdx]] = targetGroup;
            cityCounts[groupIdx]++;
            cityOwners[targetGroup] = rulers[groupIdx];
            governors[targetGroup] = candidate;
            generalCount[targetGroup] = 1;
            cityGenerals[targetGroup][0] = candidate;
            cityTroops[targetGroup] = soldiers[candidate];
            return candidateCount;
        }
        // The attacking group's own unit goes in front and leads.
        if(candidate == attackGroup)
        {
            for(int i = generalCount[targetGroup]; i > 0; i--)
                cityGenerals[targetGroup][i] = cityGenerals[targetGroup][i - 1];

            cityGenerals[targetGroup][0] = candidate;
            governors[targetGroup] = candidate;
        } else
        {
            cityGenerals[targetGroup][generalCount[targetGroup]] = candidate;
        }
        generalCount[targetGroup]++;
        cityTroops[targetGroup] += soldiers[candidate];
        // A full group is removed from the candidate list
        if(generalCount[targetGroup] == 10 && --candidateCount != 0)
        {
            for(byte i = 0; i < candidateCount; i++)
                if(candidates[i] == targetGroup)
                {
                    candidates[i] = candidates[candidateCount];
                    return candidateCount;
                }

            return candidateCount;
        } else
        {
            return candidateCount;
        }
    }

    private void addGoldAndFood(byte groupIndex, int morale, int attackPts)
    {
        gold[groupIndex] += attackPts;
        food[groupIndex] += morale;
        // Only an upper clamp is applied; the sums are kept within short range.
        if(gold[groupIndex] > 9999)
            gold[groupIndex] = 9999;
        if(food[groupIndex] > 9999)
            food[groupIndex] = 9999;
    }

    private boolean selectTargets(short targetList[], byte targetCnt, short attackGroup, int morale, int totalScore)
    {
        boolean isSplit = false;
        byte chosenGroupId = 0;
        byte avail[] = new byte[adjacencyCounts[targetCity]];
        int reviveLeader = 0;
        byte availCnt = 0;
        for(int k = 0; k < adjacencyCounts[targetCity]; k++)
        {
            byte neighbourGroupId;
            // By operator precedence an unowned neighbour is always available, whatever its member
            // count; one owned by the attacking group is available only below ten members.
            if(cityOwners[neighbourGroupId = adjacency[targetCity][k]] == 0 || cityOwners[neighbourGroupId] == attackGroup && generalCount[neighbourGroupId] < 10)
            {
                avail[availCnt] = avail[availCnt] = neighbourGroupId;
                availCnt++;
            }
        }

        for(int j = 0; j < targetCnt; j++)
            if(availCnt == 0)
            {
                if(j == 0)
                {
                    reviveLeader = 1;
                    if(targetList[j] == attackGroup)
                    {
                        isSplit = true;
                        continue;
                    }
                }
                if(generalCount[targetCity] == 10)
                {
                    hiddenGenerals[targetCity] = appendShort(hiddenGenerals[targetCity], hiddenCount[targetCity], targetList[j]);
                    hiddenCount[targetCity]++;
                } else
                {
                    queueTarget(targetList[j]);
                }
            } else
            if(generalCount[targetCity] == 10)
            {
                byte picked = pickRetreatCityAmong(attackGroup, avail, availCnt, targetCity);
                if(j == 0)
                    chosenGroupId = picked;
                availCnt = joinGroup(targetList[j], avail, availCnt, picked, attackGroup);
            } else
            {
                boolean revive;
                if(energy[targetList[j]] <= 35 && soldiers[targetList[j]] <= 150)
                {
                    // The roll passes when nextRandom() % 100 is at most the chance, so each
                    // threshold lets through one more outcome than its number. Only units with
                    // energy up to 35 and soldiers up to 150 get the roll at all.
                    int reviveChance = intelligence[targetList[j]] >= 95 || intelligence[targetList[j]] >= 95 ? 10 : intelligence[targetList[j]] >= 90 || intelligence[targetList[j]] >= 90 ? 20 : intelligence[targetList[j]] >= 80 || intelligence[targetList[j]] >= 80 ? 40 : 80;
                    revive = nextRandom() % 100 <= reviveChance;
                } else
                {
                    revive = false;
                }
                if(revive)
                {
                    if(j == 0)
                    {
                        if(targetList[j] == attackGroup)
                        {
                            chosenGroupId = pickRetreatCityAmong(attackGroup, avail, availCnt, targetCity);
                            availCnt = joinGroup(targetList[j], avail, availCnt, chosenGroupId = chosenGroupId = chosenGroupId, attackGroup);
                            continue;
                        }
                        reviveLeader = 1;
                    }
                    queueTarget(targetList[j]);
                } else
                {
                    byte picked = pickRetreatCityAmong(attackGroup, avail, availCnt, targetCity);
                    if(j == 0)
                        chosenGroupId = picked;
                    availCnt = joinGroup(targetList[j], avail, availCnt, picked, attackGroup);
                }
            }

        // The bonus follows the first target: it goes to targetCity if that target stayed, else to
        // the group picked for it.
        if(reviveLeader > 0)
            addGoldAndFood(targetCity, morale, totalScore);
        else
            addGoldAndFood(chosenGroupId, morale, totalScore);
        return isSplit;
    }

    private void reassignUnit(short targetList[], byte targetCnt, int morale, int totalScore)
    {
        byte oldMemberCnt = generalCount[targetCity];
        short oldGroupId = cityOwners[targetCity];
        byte oldGroupIdx = findGroupIndex(oldGroupId);
        // The old members and totals are copied out first because the lines below overwrite this
        // unit's member list, points and morale.
        short oldMembers[] = new short[10];
        byte oldGroupMemberCnt = oldMemberCnt;
        for(int j = 0; j < oldGroupMemberCnt; j++)
            oldMembers[j] = cityGenerals[targetCity][j];

        byte attackerGroupIdx = findGroupIndex(cityOwners[currentCity]);
        byte defenderGroupIdx = findGroupIndex(cityOwners[targetCity]);
        factionCities[attackerGroupIdx][cityCounts[attackerGroupIdx]] = targetCity;
        cityCounts[attackerGroupIdx]++;
        // The count is lowered before the search, so the entry being removed is swapped with the
        // old last entry at index cityCounts.
        cityCounts[defenderGroupIdx]--;
        if(cityCounts[defenderGroupIdx] > 0)
        {
            int defenderGroupMemberIdx = 0;
            while(defenderGroupMemberIdx <= cityCounts[defenderGroupIdx] && factionCities[defenderGroupIdx][defenderGroupMemberIdx] != targetCity)
                defenderGroupMemberIdx++;
            factionCities[defenderGroupIdx][defenderGroupMemberIdx] = factionCities[defenderGroupIdx][cityCounts[defenderGroupIdx]];
        }
        for(int i = 0; i < targetCnt; i++)
            cityGenerals[targetCity][i] = targetList[i];

        generalCount[targetCity] = targetCnt;
        cityOwners[targetCity] = cityOwners[currentCity];
        governors[targetCity] = targetList[0];
        short savedAttackPts = gold[targetCity];
        gold[targetCity] = (short)totalScore;
        short savedTotalScore = savedAttackPts;
        short savedMorale = food[targetCity];
        food[targetCity] = (short)morale;
        // Old members are handed out again under their former group id with that group's old
        // morale and points.
        if(selectTargets(oldMembers, oldGroupMemberCnt, oldGroupId, savedMorale, savedTotalScore))
            if(cityCounts[oldGroupIdx] > 0)
                chooseSuccessor(oldGroupIdx);
            else
                factionIds[oldGroupIdx] = 0;
        if(factionIds[oldGroupIdx] > 0)
            splitFrontier(factionIds[oldGroupIdx]);
    }

    private int rateUnit(short unitIdx)
    {
        // Example: frames 80, points 70, soldiers 50 give 150 * 200 = 30000. Scaling by 80 gives
        // 36000, then by 70 gives 43200.
        int score = (intelligence[unitIdx] + force[unitIdx]) * (soldiers[unitIdx] + 150);
        score = scaleByLevel(intelligence[unitIdx], score);
        score = scaleByLevel(force[unitIdx], score);
        return score;
    }

    private int sumRatings(short unitIndices[], int count)
    {
        int totalScore = 0;
        for(int idx = 0; idx < count; idx++)
            totalScore += rateUnit(unitIndices[idx]);

        return totalScore;
    }

    // Repaints the view about every 100 ms until a key action is set
    private void waitForKey()
    {
        long l = System.currentTimeMillis();
        for(; view.keyAction == 0; l = System.currentTimeMillis())
        {
            long l1 = System.currentTimeMillis() - l;
            if(l1 < 100L)
                try
                {
                    synchronized(this)
                    {
                        // Sleeps for what is left of 100 ms. An interrupt is ignored and the key
                        // check simply repeats.
                        Thread.sleep(100L - l1);
                    }
                }
                catch(Exception exception) { }
            view.repaint();
        }

    }

    /**
     * Each row holds at most ten units; generalCount gives the length used.
     */

    private void planTurn(int budget) {
        // 决策核心：根据战斗模式选择分组与移动策略
        short[] picked = this.selectedGenerals;
        byte pickedCount;
        // break selection leaves with pickedCount already set. Every path must set it before
        // reaching selectedGeneralCount.
        selection:
        {
            if (mode == 1) {
                // Draw random units until their strength reaches a random threshold.
                byte[] available = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
                byte remaining = generalCount[currentCity];
                int strength = -1 * cityTroops[targetCity];
                byte count = 0;
                int slot = 0;
                int range = budget;
                range += 3;
                int threshold = nextRandom() % range;
                threshold -= 2;
                // With budget 2, the range is 5 and the threshold is -2..2, so the limit is
                // -2000..2000. Strength starts at minus the target's score, so the drawn attack
                // must beat that score by the limit.
                int limit = threshold * 1000;
                // Stopping at one remaining member always leaves a unit behind. With fewer than
                // two members, nothing is picked and the count is 0.
                while (remaining > 1) {
                    int seen = 0;
                    int pick = nextRandom() % remaining + 1;
                    // This walks cyclically from the last slot used, counting only still-available
                    // slots, until it reaches the pick-th one. Wrapping uses the starting member
                    // count because generalCount is only written back after the loop.
                    while ((seen += available[slot]) != pick) {
                        slot++;
                        if (slot == generalCount[currentCity]) {
                            slot = 0;
                        }
                    }
                    picked[count] = cityGenerals[currentCity][slot];
                    cityGenerals[currentCity][slot] = 0;
                    strength += soldiers[picked[count]];
                    count++;
                    available[slot] = 0;
                    remaining--;
                    if (strength >= limit) {
                        break;
                    }
                }
                generalCount[currentCity] = remaining;
                collapseList(currentCity, cityGenerals[currentCity], (int) remaining);
                chooseLeader(currentCity, cityGenerals[currentCity], remaining);

                // The group's own leader, if chosen, goes first.
                for (int index = 0; index < count; index++) {
                    if (picked[index] == cityOwners[currentCity]) {
                        short swap = picked[0];
                        picked[0] = picked[index];
                        picked[index] = swap;
                        break;
                    }
                }
                pickedCount = count;
            } else if (mode == 2) {
                // Like mode 1, but every unit also counts 200 and the threshold does not shift.
                byte[] available = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
                byte remaining = generalCount[currentCity];
                int strength = -1 * (cityTroops[targetCity] + generalCount[targetCity] * 200);
                byte count = 0;
                int slot = 0;
                // The precedence is (nextRandom() % budget) * 1000, so budget must be non-zero.
                // Mode 1 needs budget+3 non-zero.
                int limit = nextRandom() % budget * 1000;
                while (remaining > 1) {
                    int seen = 0;
                    int pick = nextRandom() % remaining + 1;
                    while ((seen += available[slot]) != pick) {
                        slot++;
                        if (slot == generalCount[currentCity]) {
                            slot = 0;
                        }
                    }
                    picked[count] = cityGenerals[currentCity][slot];
                    cityGenerals[currentCity][slot] = 0;
                    strength += soldiers[picked[count]];
                    strength += 200;
                    count++;
                    available[slot] = 0;
                    remaining--;
                    if (strength >= limit) {
                        break;
                    }
                }
                generalCount[currentCity] = remaining;
                refreshRegion(currentCity);

                // The leader goes first; without one, the highest ranked unit does.
                short best = picked[0];
                byte bestRank = -1;
                byte bestIndex = 0;
                byte index = 0;
                // The leader, if found, is swapped to the front at once. Otherwise the unit with
                // the highest intelligence value is moved there, and ties keep the earliest.
                // Starting bestRank at -1 lets any non-negative value win.
                while (true) {
                    if (index >= count) {
                        picked[bestIndex] = picked[0];
                        picked[0] = best;
                        break;
                    }
                    if (picked[index] == cityOwners[currentCity]) {
                        short swap = picked[0];
                        picked[0] = picked[index];
                        picked[index] = swap;
                        break;
                    }
                    if (intelligence[picked[index]] > bestRank) {
                        best = picked[index];
                        bestIndex = index;
                        bestRank = intelligence[best];
                    }
                    index++;
                }
                pickedCount = count;
            } else {
                // 基于 classifyGenerals 的启发式：按评分预算依次派出单位
                byte[] middle = new byte[generalCount[currentCity]];
                byte[] first = new byte[generalCount[currentCity]];
                byte[] last = new byte[generalCount[currentCity]];
                byte count = 0;
                int defense = 0;
                byte[] sizes;
                byte firstCount = (sizes = classifyGenerals(currentCity, first, middle, last))[0];
                byte middleCount = sizes[1];
                byte lastCount = sizes[2];

                // Neutral target whose neighbours all belong to the active unit: send a single unit.
                if (cityOwners[targetCity] == 0) {
                    byte n;
                    for (n = 0; n < adjacencyCounts[targetCity] && cityOwners[adjacency[targetCity][n]] == currentCity; n++) {
                    }
                    if (n == adjacencyCounts[targetCity]) {
                        if (lastCount > 0) {
                            picked[0] = cityGenerals[currentCity][last[lastCount - 1]];
                            cityGenerals[currentCity][last[lastCount - 1]] = 0;
                        } else if (middleCount > 0) {
                            picked[0] = cityGenerals[currentCity][middle[middleCount - 1]];
                            cityGenerals[currentCity][middle[middleCount - 1]] = 0;
                        } else {
                            picked[0] = cityGenerals[currentCity][first[firstCount - 1]];
                            cityGenerals[currentCity][first[firstCount - 1]] = 0;
                        }
                        generalCount[currentCity]--;
                        refreshRegion(currentCity);
                        pickedCount = 1;
                        break selection;
                    }
                }

                // 计算与活动单位相邻的异方格子数量
                int foreignNeighbours = 0;
                for (byte n = 0; n < adjacencyCounts[currentCity]; n++) {
                    if (cityOwners[adjacency[currentCity][n]] != currentCity) {
                        foreignNeighbours++;
                    }
                }

                if (foreignNeighbours != 1) {
                    if (cityOwners[targetCity] > 0) {
                        int rating = sumRatings(cityGenerals[targetCity], (int) generalCount[targetCity]);
                        // Defense is the members' summed rating plus a level-scaled bonus taken
                        // from the first member only. scoreMove uses the same formula.
                        int bonus = force[cityGenerals[targetCity][0]] * soldiers[cityGenerals[targetCity][0]] * 3 / 2;
                        defense = rating + scaleByLevel(force[cityGenerals[targetCity][0]], bonus);
                    }
                    int remainingBudget = defense + budget;
                    byte firstIndex = 0;
                    int middleIndex = 0;
                    while (true) {
                        // Picks stop one short of the member count so the active cell always keeps
                        // a unit. Each pick subtracts its rating from the defense-plus-budget
                        // total.
                        if (count < generalCount[currentCity] - 1) {
                            if (firstIndex < firstCount) {
                                picked[count] = cityGenerals[currentCity][first[firstIndex]];
                                cityGenerals[currentCity][first[firstIndex]] = 0;
                                int rating = rateUnit(picked[count]);
                                count++;
                                if (firstIndex == 0) {
                                    firstIndex += 2;
                                } else {
                                    firstIndex++;
                                }
                                if ((remainingBudget -= rating) <= 0 || count >= generalCount[currentCity] - 1) {
                                    generalCount[currentCity] -= count;
                                    refreshRegion(currentCity);
                                    pickLeader(picked, count);
                                    pickedCount = count;
                                    break selection;
                                }
                            }
                            if (middleIndex < middleCount) {
                                picked[count] = cityGenerals[currentCity][middle[middleIndex]];
                                cityGenerals[currentCity][middle[middleIndex]] = 0;
                                int rating = rateUnit(picked[count]);
                                count++;
                                if (middleIndex == 0) {
                                    middleIndex += 2;
                                } else {
                                    middleIndex++;
                                }
                                if ((remainingBudget -= rating) <= 0) {
                                    break;
                                }
                            }
                            if (firstIndex < firstCount || middleIndex < middleCount) {
                                continue;
                            }
                        }
                        byte lastIndex = 0;
                        while (count < generalCount[currentCity] - 1 && lastIndex < lastCount) {
                            picked[count] = cityGenerals[currentCity][last[lastIndex]];
                            cityGenerals[currentCity][last[lastIndex]] = 0;
                            int rating = rateUnit(picked[count]);
                            count++;
                            lastIndex++;
                            if ((remainingBudget -= rating) <= 0) {
                                break;
                            }
                        }
                        break;
                    }
                    generalCount[currentCity] -= count;
                    refreshRegion(currentCity);
                    pickLeader(picked, count);
                    pickedCount = count;
                } else {
                    // Only one foreign neighbour: send everything but one unit.
                    byte keep;
                    // The kept slot is chosen by the same last, middle, first preference as the
                    // single-unit case.
                    if (lastCount > 0) {
                        keep = last[lastCount - 1];
                    } else if (middleCount > 0) {
                        keep = middle[middleCount - 1];
                    } else {
                        keep = first[firstCount - 1];
                    }
                    for (byte n = 0; n < generalCount[currentCity]; n++) {
                        if (n != keep) {
                            picked[count++] = cityGenerals[currentCity][n];
                            cityGenerals[currentCity][n] = 0;
                        }
                    }
                    generalCount[currentCity] -= count;
                    refreshRegion(currentCity);
                    pickLeader(picked, count);
                    pickedCount = count;
                }
            }
        }
        this.selectedGeneralCount = pickedCount;

        short[] chosen = this.selectedGenerals;
        byte chosenCount = this.selectedGeneralCount;
        int troops = (sumSoldiers(chosen, chosenCount) << 2) / 1000 + 1;
        int moraleLoss;
        // The base loss is troops*30 plus a random amount below that. With sumSoldiers 500, troops is
        // 2000/1000+1 = 3, giving 90..179. It is then clamped: never under half the morale, and
        // cut to two thirds of it if it would reach the full morale. With morale 200, that gives
        // 100 and 133.
        if ((moraleLoss = nextRandom() % (troops * 30) + troops * 30) < food[currentCity] / 2) {
            moraleLoss = food[currentCity] / 2;
        } else if (moraleLoss >= food[currentCity]) {
            moraleLoss = (food[currentCity] << 1) / 3;
        }
        int pointsLoss;
        if (gold[currentCity] < 2) {
            pointsLoss = 0;
        } else {
            // The guard keeps the modulus at least 1, so the loss is always below half the points.
            pointsLoss = nextRandom() % (gold[currentCity] / 2);
        }
        gold[currentCity] -= pointsLoss;
        food[currentCity] -= moraleLoss;
        System.gc();

        // The player's own cell is only prepared here. Losses go into aiGold and aiFood,
        // and the early return skips the score recount and the pause below.
        if (cityOwners[targetCity] == rulers[playerIndex]) {
            actionCode = 1;
            refresh((byte) 19);
            waitForKey();
            aiGold = (short) pointsLoss;
            aiFood = (short) moraleLoss;
            phase = 3;
            return;
        }

        if (cityOwners[targetCity] == 0) {
            // The neutral target joins the active group.
            actionCode = 2;
            refresh((byte) 19);
            waitKeyThenShowMap();
            short[] moved = this.selectedGenerals;
            byte movedCount = this.selectedGeneralCount;
            factionCities[actingFaction][cityCounts[actingFaction]] = targetCity;
            cityCounts[actingFaction]++;
            for (int n = 0; n < movedCount; n++) {
                cityGenerals[targetCity][n] = moved[n];
            }
            generalCount[targetCity] = movedCount;
            cityOwners[targetCity] = cityOwners[currentCity];
            // The target adopts the first moved unit as its leader. This is why each selection
            // branch reorders its picks before this point.
            governors[targetCity] = moved[0];
        } else {
            short defender = cityOwners[targetCity];
            byte defenderIndex = findGroupIndex(defender);
            actionCode = 1;
            refresh((byte) 19);
            waitKeyThenShowMap();
            short[] attackers = this.selectedGenerals;
            byte attackerCount = this.selectedGeneralCount;
            int attackRating = sumRatings(attackers, (int) attackerCount);
            int defenseRating = sumRatings(cityGenerals[targetCity], (int) generalCount[targetCity]);
            int bonus = force[cityGenerals[targetCity][0]] * soldiers[cityGenerals[targetCity][0]] * 3 / 2;
            defenseRating += scaleByLevel(force[cityGenerals[targetCity][0]], bonus);
            int difference;
            int ratio;
            // The stronger rating is divided by the weaker one and scaled by 300, so equal ratings
            // give 300 and a 3:1 edge gives 900. The cap of 1000 is reached at about 3.3:1. This
            // relies on the weaker rating being non-zero.
            if ((difference = attackRating - defenseRating) > 0) {
                ratio = attackRating * 300 / defenseRating;
            } else {
                ratio = defenseRating * 300 / attackRating;
            }
            if (ratio > 1000) {
                ratio = 1000;
            }

            int lossRate;
            // A more lopsided fight gives a lower loss rate: above 600 it is 6..10, above 450 it
            // is 11..20, otherwise 21..30 (per mille of four times the cost).
            if (ratio > 600) {
                lossRate = nextRandom() % 5 + 6;
            } else if (ratio > 450) {
                lossRate = nextRandom() % 10 + 11;
            } else {
                lossRate = nextRandom() % 10 + 21;
            }
            food[targetCity] -= (cityTroops[targetCity] << 2) * lossRate / 1000;
            int remainingMorale;
            // The attacker keeps what is left of its morale loss after its own cost-based share,
            // floored at 0, and passes it on with pointsLoss.
            if ((remainingMorale = moraleLoss - (sumSoldiers(attackers, attackerCount) << 2) * lossRate / 1000) < 0) {
                remainingMorale = 0;
            }

            boolean attackerWon;
            // Defender morale below zero is a win for the attacker whatever the ratings. Otherwise
            // a non-positive rating difference means the defender holds.
            if (food[targetCity] < 0) {
                food[targetCity] = 0;
                short attackerCost = sumSoldiers(attackers, attackerCount);
                short defenderCost = sumSoldiers(cityGenerals[targetCity], generalCount[targetCity]);
                for (int n = 0; n < generalCount[targetCity]; n++) {
                    rollCasualties(cityGenerals[targetCity][n], 1000);
                }
                for (int n = 0; n < attackerCount; n++) {
                    rollCasualties(attackers[n], 1000);
                }
                // Each side takes damage equal to the cost the other side lost. The defenders'
                // drop in summed cost across their rollCasualties calls goes to the attackers first.
                // The attackers' drop, measured after that damage, then goes to the defenders, so
                // these calls must stay in this order.
                shareExperience(attackers, attackerCount, (short) (defenderCost - sumSoldiers(cityGenerals[targetCity], generalCount[targetCity])));
                short attackerCostAfter = sumSoldiers(attackers, attackerCount);
                shareExperience(cityGenerals[targetCity], generalCount[targetCity], (short) (attackerCost - attackerCostAfter));
                reassignUnit(attackers, attackerCount, remainingMorale, pointsLoss);
                attackerWon = true;
            } else if (difference <= 0) {
                short attackerCost = sumSoldiers(attackers, attackerCount);
                short defenderCost = sumSoldiers(cityGenerals[targetCity], generalCount[targetCity]);
                for (int n = 0; n < generalCount[targetCity]; n++) {
                    // In mode 2, the losing side's roll never uses less than 700. Modes other than
                    // 1 and 2 roll no cooldowns in these two branches.
                    if (mode == 1 || mode == 2 && ratio >= 700) {
                        rollCasualties(cityGenerals[targetCity][n], ratio);
                    } else if (mode == 2) {
                        rollCasualties(cityGenerals[targetCity][n], 700);
                    }
                }
                for (int n = 0; n < attackerCount; n++) {
                    if (mode == 1) {
                        rollCasualties(attackers[n], 300);
                    } else if (mode == 2) {
                        rollCasualties(attackers[n], 500);
                    }
                }
                shareExperience(attackers, attackerCount, (short) (defenderCost - sumSoldiers(cityGenerals[targetCity], generalCount[targetCity])));
                short attackerCostAfter = sumSoldiers(attackers, attackerCount);
                shareExperience(cityGenerals[targetCity], generalCount[targetCity], (short) (attackerCost - attackerCostAfter));
                selectTargets(attackers, attackerCount, cityOwners[currentCity], remainingMorale, pointsLoss);
                attackerWon = false;
            } else {
                short attackerCost = sumSoldiers(attackers, attackerCount);
                short defenderCost = sumSoldiers(cityGenerals[targetCity], generalCount[targetCity]);
                for (int n = 0; n < generalCount[targetCity]; n++) {
                    if (mode == 1) {
                        rollCasualties(cityGenerals[targetCity][n], 300);
                    } else if (mode == 2) {
                        rollCasualties(cityGenerals[targetCity][n], 500);
                    }
                }
                for (int n = 0; n < attackerCount; n++) {
                    if (mode == 1 || mode == 2 && ratio >= 700) {
                        rollCasualties(attackers[n], ratio);
                    } else if (mode == 2) {
                        rollCasualties(attackers[n], 700);
                    }
                }
                shareExperience(attackers, attackerCount, (short) (defenderCost - sumSoldiers(cityGenerals[targetCity], generalCount[targetCity])));
                short attackerCostAfter = sumSoldiers(attackers, attackerCount);
                shareExperience(cityGenerals[targetCity], generalCount[targetCity], (short) (attackerCost - attackerCostAfter));
                reassignUnit(attackers, attackerCount, remainingMorale, pointsLoss);
                attackerWon = true;
            }

            if (attackerWon) {
                actionCode = 4;
            } else {
                actionCode = 5;
            }
            refresh((byte) 19);
            waitKeyThenShowMap();
            // A defender whose flag is not positive gets an extra action 18 refresh. A slot whose
            // id no longer matches gets a refresh with the outcome code unchanged.
            if (factionIds[defenderIndex] <= 0) {
                targetGeneral = defender;
                targetFaction = defenderIndex;
                actionCode = 18;
                refresh((byte) 19);
                waitKeyThenShowMap();
            } else if (rulers[defenderIndex] != defender) {
                targetGeneral = defender;
                targetFaction = defenderIndex;
                refresh((byte) 19);
                waitKeyThenShowMap();
            }
        }

        // The target's score is recounted from whatever units now hold it.
        cityTroops[targetCity] = sumSoldiers(cityGenerals[targetCity], generalCount[targetCity]);

        try {
            Thread.sleep(500L);
        } catch (Exception e) {
        }

        System.gc();
    }

    // Splits the group's cells into frontier and interior ones.
    private void splitFrontier(byte groupIndex) {
        if (mode >= 2) {
            byte target = groupIndex;
            // Each buffer holds 36 cells, so a group must not have more members than that.
            frontierCities = new byte[36];
            interiorCities = new byte[36];
            frontierCount = 0;
            interiorCount = 0;
            for (byte index = 0; index < cityCounts[target]; ++index) {
                if (isFrontier(factionCities[target][index])) {
                    frontierCities[frontierCount] = factionCities[target][index];
                    frontierCount = (byte) (frontierCount + 1);
                    continue;
                }
                interiorCities[interiorCount] = factionCities[target][index];
                interiorCount = (byte) (interiorCount + 1);
            }
        }
    }

    private boolean isFrontier(byte cell) {
        byte n = 0;
        // A cell with no neighbours is never frontier.
        while (n < this.adjacencyCounts[cell]) {
            if (this.cityOwners[this.adjacency[cell][n]] != this.cityOwners[cell]) {
                return true;
            }
            ++n;
        }
        return false;
    }

    // Score a directional relocation opportunity between source/target.
    private int scoreMove(byte source, byte target) {
        int score = 0;
        if (mode == 1) {
            // Division happens left to right, so morale 180 gives 45*1000/45 = 1000. The usable
            // score is the smaller of this cap and the source's own score.
            int moraleCap = this.food[source] / 4 * 1000 / 45;
            byte member = 0;
            while (member < this.generalCount[source]) {
                // Any member whose energy is below its maximum and at most 40 vetoes the move
                // outright.
                if (this.energy[this.cityGenerals[source][member]] < this.maxEnergy[this.cityGenerals[source][member]] && this.energy[this.cityGenerals[source][member]] <= 40) {
                    return -2000;
                }
                ++member;
            }
            if (moraleCap >= this.cityTroops[source]) {
                score = this.cityTroops[source] - this.cityTroops[target];
            } else {
                score = moraleCap - this.cityTroops[target];
            }
            if (this.cityOwners[target] == 0) {
                score -= 2500;
            }
        } else if (mode == 2) {
            int moraleCap = this.food[source] / 4 * 1000 / 45;
            if (moraleCap >= this.cityTroops[source]) {
                score = this.cityTroops[source] - this.cityTroops[target];
            } else {
                score = moraleCap - this.cityTroops[target];
            }
            // Each extra member is worth 200, matching the per-unit 200 used in planTurn mode 2.
            score += (this.generalCount[source] - this.generalCount[target]) * 200;
        } else {
            // This matches the base morale cost in planTurn, troops*30 with troops = cost*4/1000.
            // With score 1000, needed is 120, and morale 60 halves the rating.
            int needed = (this.cityTroops[source] << 2) * 30 / 1000;
            if (this.cityOwners[source] > 0) {
                score = this.sumRatings(this.cityGenerals[source], (int) this.generalCount[source]);
            }
            if (needed > this.food[source]) {
                score = score * this.food[source] / needed;
            }
            if (this.cityOwners[target] > 0) {
                int defense = this.sumRatings(this.cityGenerals[target], (int) this.generalCount[target]);
                int level = this.force[this.cityGenerals[target][0]];
                int attack = this.soldiers[this.cityGenerals[target][0]];
                int bonus = level * attack * 3 / 2;
                defense += this.scaleByLevel(this.force[this.cityGenerals[target][0]], bonus);
                score -= defense;
            }
        }
        return score;
    }

    // True when the active group is one of the allied groups.
    private boolean isActiveGroupAllied() {
        byte index = 0;
        while (index < this.allyCount) {
            if (this.allyFactions[index] == this.actingFaction) {
                return true;
            }
            ++index;
        }
        return false;
    }

    private byte interiorCities[];
    private byte interiorCount;

    // Battle turn logic: troop transfers, AI actions, damage rolls and saving.

	public static final int FULL_ARMY = 200;

	public static final byte GEN_TOTAL = 37;

	public static final int ACT_ATTACK = 16;

	public static final int ACT_RECRUIT = 17;

	public int actionType;

	/**
	 * 把部队从 targetCity 组移到 currentCity 组
	 */
	private void transferTroops(int amount) {
		if (mode == 1) {
			for (int moved = 0; moved < amount; moved++) {
				generalCount[targetCity]--;
				// The decrement comes first, so the source's last troop is taken and generalCount
				// keeps pointing at the next free slot.
				cityGenerals[currentCity][generalCount[currentCity]] = cityGenerals[targetCity][generalCount[targetCity]];
				// Scores move with the troop, so cityTroops stays the sum of soldiers over a
				// group's members, as setupCustomRuler and recruit also keep it.
				short cost = soldiers[cityGenerals[currentCity][generalCount[currentCity]]];
				cityTroops[currentCity] += cost;
				cityTroops[targetCity] -= cost;
				cityGenerals[targetCity][generalCount[targetCity]] = 0;
				generalCount[currentCity]++;
				if (generalCount[currentCity] >= 10) {
					break;
				}
			}
			return;
		}
		if (mode == 2) {
			// Below 50, amount is a plain troop count, as in mode 1.
			if (amount < 50) {
				try {
					for (int moved = 0; moved < amount; moved++) {
						generalCount[targetCity]--;
						cityGenerals[currentCity][generalCount[currentCity]] = cityGenerals[targetCity][generalCount[targetCity]];
						short cost = soldiers[cityGenerals[currentCity][generalCount[currentCity]]];
						cityTroops[currentCity] += cost;
						cityTroops[targetCity] -= cost;
						cityGenerals[targetCity][generalCount[targetCity]] = 0;
						generalCount[currentCity]++;
						if (generalCount[currentCity] >= 10) {
							return;
						}
					}
				} catch (Exception e) {
					System.out.println("move error" + e.toString());
				}
				return;
			}
			try {
				// amount is a budget: each moved troop costs its value plus 200
				int moved = 0;
				// Mode 2 with amount of 50 or more treats amount as a budget: each troop moved
				// adds its soldiers value plus 200, and the source always keeps one troop. With
				// amount 500 and troops worth 100, the first move makes 300 and the second 600, so
				// two troops move.
				while (moved < amount && generalCount[targetCity] > 1 && generalCount[currentCity] < 10) {
					generalCount[targetCity]--;
					cityGenerals[currentCity][generalCount[currentCity]] = cityGenerals[targetCity][generalCount[targetCity]];
					short cost = soldiers[cityGenerals[currentCity][generalCount[currentCity]]];
					cityTroops[currentCity] += cost;
					cityTroops[targetCity] -= cost;
					moved += cost + 200;
					cityGenerals[targetCity][generalCount[targetCity]] = 0;
					generalCount[currentCity]++;
				}
				return;
			} catch (Exception e) {
				System.out.println("move error2" + e.toString());
				try {
					wait();
					return;
				} catch (Exception e1) {
					return;
				}
			}
		}
		// Any mode other than 1 or 2 goes to transferGenerals.
		transferGenerals(amount);
	}

	public final int rollEnergyRestore() {
		return 35 + nextRandom() % 17;
	}

	private void restoreEnergy() {
		energy[actingGeneral] = (byte) (rollEnergyRestore() + energy[actingGeneral]);
		// The byte sum can wrap, for example 100 + 40 gives -116, so a value of zero or below is
		// treated like one over the cap.
		if (energy[actingGeneral] > maxEnergy[actingGeneral]
				|| energy[actingGeneral] <= 0) { // 超过上限或溢出时恢复到上限
			energy[actingGeneral] = maxEnergy[actingGeneral];
		}
		gold[currentCity] = (short) (gold[currentCity] - 50); // 攻击值变少
	}

	private int rollLoyaltyGain(int size) {
		int n1;
		if (size == FULL_ARMY) {
			// A full army gives 11 to 18 for a non-negative roll.
			return 11 + nextRandom() % 8;
		}
		// Size 20 gives 2, or 3 when the roll modulo 8 is below 4. Results above 7 may drop by
		// one.
		n1 = size / 8;
		if (nextRandom() % 8 < size % 8) {
			n1++;
		}
		if (n1 > 7) {
			n1 += nextRandom() % 2 - 1;
		}
		return n1;
	}

	/**
	 * 调整各项属性
	 */
	private void takeSuppliesFromTarget(int mode) {
		int n2;
		int n3;
		if (mode == 0) {
			n2 = gold[targetCity] - 100;
			n3 = food[targetCity] - 100;
		} else {
			// Mode 1 moves half the difference, so 100 and 300 both become 200. Mode 0 moves
			// everything above 100.
			n2 = gold[targetCity] - (gold[currentCity] + gold[targetCity]) / 2;
			n3 = food[targetCity] - (food[currentCity] + food[targetCity]) / 2;
		}
		if (n2 > 0) {
			gold[currentCity] += n2;
			gold[targetCity] -= n2;
		}
		// Morale also moves on an equal split, which changes nothing.
		if (n3 >= 0) {
			food[currentCity] += n3;
			food[targetCity] -= n3;
		}
	}

	private void studyAtAcademy(byte unit, short attacker) {
		// Fewer intelligence cost more: 30, 20 or 10.
		if (intelligence[unit] < 30) {
			gold[unit] -= 30;
		} else if (intelligence[unit] < 60) {
			gold[unit] -= 20;
		} else {
			gold[unit] -= 10;
		}
		intelligence[attacker] += rollDuration(attacker);
	}

	private boolean tryMarketOrAcademy(byte group) {
		short furthest = 0;
		short index = 0;
		// Flag 8 allows trading between attack and morale. Flag 2 and at least 50 attack allow
		// training.
		if ((facilities[group] & 8) == 8) {
			if (gold[group] < 100 && food[group] > 500) {
				food[group] = (short) (food[group] - 200);
				gold[group] = (short) (gold[group] + 150);
				return true;
			} else if (food[group] < 200 && gold[group] > 500) {
				gold[group] = (short) (gold[group] - 200);
				food[group] = (short) (food[group] + 266);
				return true;
			}
		}
		if (gold[group] < 50 || (facilities[group] & 2) != 2) {
			return false;
		}
		byte i = 0;
		while (i < generalCount[group]) {
			// Picks the member with the highest force among those with intelligence below
			// 80.
			if (furthest < force[cityGenerals[group][i]]
					&& intelligence[cityGenerals[group][i]] < 80) {
				index = cityGenerals[group][i];
				furthest = force[index];
			}
			i = (byte) (i + 1);
		}
		if (furthest <= 0) {
			return false;
		}
		studyAtAcademy(group, index);
		return true;
	}

	private void aiSowDiscord(byte group, short target, short attacker) {
		if (cityOwners[group] == rulers[playerIndex]) {
			actionCode = ACT_ATTACK;
			targetGeneral = attacker;
			refresh((byte) 19);
			waitKeyThenShowMap();
		}
		trySowDiscord(target, attacker);
	}

	private void aiEnticeGeneral(byte group, byte unit, short target, short attacker) {
		if (tryEnticeGeneral(group, unit, target, attacker)
				&& cityOwners[unit] == rulers[playerIndex]) {
			actionCode = ACT_RECRUIT;
			currentCity = group;
			targetGeneral = attacker;
			refresh((byte) 19);
			waitKeyThenShowMap();
		}
	}

	private boolean plotAgainstDisloyal(byte genUnit) {
		// 100 marks that nothing has been found yet, so only enemy troops below 100 can be chosen.
		// The scan starts at group 1, so group 0 is never a target.
		byte status = 100;
		byte gen2 = 1;
		while (true) {
			if (gen2 < GEN_TOTAL) {
				if (cityOwners[gen2] != cityOwners[genUnit]) {
					byte troopIdx = 0;
					while (troopIdx < generalCount[gen2]) {
						if (status > loyalty[cityGenerals[gen2][troopIdx]]) {
							targetCity = gen2;
							targetGeneral = cityGenerals[gen2][troopIdx];
							status = loyalty[targetGeneral];
						}
						troopIdx = (byte) (troopIdx + 1);
					}
				}
				gen2 = (byte) (gen2 + 1);
			} else {
				break;
			}
		}
		if (status == 100) {
			return false;
		}
		short unit = cityGenerals[genUnit][0];
		actingGeneral = unit;
		byte level = intelligence[unit];
		byte troopIdx2 = 1;
		while (troopIdx2 < generalCount[genUnit]) {
			if (level < intelligence[cityGenerals[genUnit][troopIdx2]]) {
				unit = cityGenerals[genUnit][troopIdx2];
				actingGeneral = unit;
				level = intelligence[actingGeneral];
			}
			troopIdx2 = (byte) (troopIdx2 + 1);
		}
		// A recruit attempt needs room below 10. It always happens under 15 and half the time
		// under 35.
		if (generalCount[genUnit] < 10
				&& (status < 15 || (status < 35 && nextRandom() % 2 > 0))) {
			aiEnticeGeneral(genUnit, targetCity, actingGeneral, targetGeneral);
		} else {
			aiSowDiscord(targetCity, actingGeneral, targetGeneral);
		}
		return true;
	}

	/**
	 * Expects unitId exactly once among the first unitCount entries and returns the others in
	 * order. A count of one or less returns null.
	 */
	private static short[] removeValue(short[] unitArray, byte unitCount, short unitId) {
		if (unitCount <= 1) {
			return null;
		}
		short[] newUnitArray = new short[unitCount - 1];
		byte i = 0;
		short count = 0;
		while (i < unitCount) {
			if (unitArray[i] != unitId) {
				newUnitArray[count] = unitArray[i];
				count = (short) (count + 1);
			}
			i = (byte) (i + 1);
		}
		return newUnitArray;
	}

	private boolean recruit(byte index, short unitId, short targetId) {
		int attack;
		byte group = index;
		short troop = targetId;
		short leaderId = unitId;

		int attributeDiff = charisma[leaderId];
		byte a2 = (byte) (intelligence[troop] > force[troop] ? intelligence[troop] : force[troop]);
		byte attrB = (byte) (a2 > charisma[troop] ? a2 : charisma[troop]);
		Math.abs(random.nextInt());
		int n = nextRandom() % 40;
		// Succeeds when the roll is above attrB minus the leader's charisma. With attrB 50 and
		// charisma 30, rolls of 21 to 39 succeed.
		if (attrB - attributeDiff < n) {
			attack = 1;
		} else {
			attack = 0;
		}
		if (attack != 0) {
			cityGenerals[group][generalCount[group]] = targetId;
			cityTroops[group] += soldiers[targetId];
			generalCount[group] = (byte) (generalCount[group] + 1);
			// The recruited troop leaves the reserve list, and foundCount is kept equal to its
			// length.
			foundGenerals[group] = removeValue(foundGenerals[group],
					(byte) foundCount[group], targetId);
			foundCount[group] = (byte) (foundCount[group] - 1);
			return true;
		}
		return false;
	}

	private void searchCity(byte index, short unitId) {
		byte troopding = hiddenCount[index];
		short unitId2 = unitId;
		int rollIdx = nextRandom() % 120;
		byte n = intelligence[unitId2];
		byte upgrade = charisma[unitId2];

		int i22, encoded;
		// No action when the roll exceeds the unit's intelligence. Rolls of 80 and up give type 4
		// with value 1 to 4, weighted 60, 25, 10 and 5 percent. Rolls of 60 to 79 give type 3 when
		// hiddenCount is nonzero. All other rolls give type 1 or 2, depending on the roll's
		// parity.
		if (rollIdx > n) {
			encoded = 0;
		} else {
			int i1;
			if (rollIdx > 79) {
				int r = nextRandom() % 100;
				if (r < 5) {
					i1 = 4;
				} else if (r < 15) {
					i1 = 3;
				} else if (r < 40) {
					i1 = 2;
				} else {
					i1 = 1;
				}
				i22 = 4;
			} else if (rollIdx > 59 && troopding != 0) {
				i1 = nextRandom() % troopding;
				i22 = 3;
			} else {
				// The range must be non-empty, so charisma needs to be at least 2. Charisma 50
				// gives 60 to 84, scaled to 36 to 50.
				int minVal = upgrade * 12 / 10;
				int maxVal = upgrade * 17 / 10;
				i1 = (minVal + nextRandom() % (maxVal - minVal)) * 6 / 10;
				if (rollIdx % 2 == 1) {
					i22 = 2;
				} else {
					i22 = 1;
				}
			}
			// 低 8 位是行动类型，其余位是数值
			encoded = i22 + (i1 << 8);
		}

		actionCode = encoded;
		actionType = actionCode & 0xFF;
		actionCode >>= 8;
		if (actionType == 1) {
			food[index] = (short) (food[index] + actionCode);
			if (food[index] > 9999) {
				food[index] = 9999;
			} else {
				return;
			}
		} else if (actionType == 2) {
			gold[index] = (short) (actionCode + gold[index]);
			if (gold[index] > 9999) {
				gold[index] = 9999;
			} else {
				return;
			}
		} else if (actionType == 3) {
			foundGenerals[index] = appendShort(foundGenerals[index],
					foundCount[index], hiddenGenerals[index][actionCode]);
			hiddenGenerals[index] = removeValue(hiddenGenerals[index],
					hiddenCount[index], hiddenGenerals[index][actionCode]);
			foundCount[index] = (byte) (foundCount[index] + 1);
			hiddenCount[index] = (byte) (hiddenCount[index] - 1);
			return;
		} else if (actionType == 4) {
			treasures[index] += actionCode;
			if (treasures[index] > 99) {
				treasures[index] = 99;
			} else {
				return;
			}
		} else {
			return;
		}

	}

	private short pickSmartGeneral(byte group) {
		short[] governors = new short[generalCount[group]];
		byte leaderCount = 0;
		byte maxLevel = 0;
		byte i = 0;
		while (i < generalCount[group]) {
			if (maxLevel < intelligence[cityGenerals[group][i]]) {
				// Side effect: actingGeneral becomes the member with the highest intelligence, first
				// on a tie. If no member is above 0, actingGeneral keeps its earlier value.
				actingGeneral = cityGenerals[group][i];
				maxLevel = intelligence[actingGeneral];
			}
			// Members at 70 or more form the pool for a random pick.
			if (intelligence[cityGenerals[group][i]] >= 70) {
				governors[leaderCount] = cityGenerals[group][i];
				leaderCount = (byte) (leaderCount + 1);
			}
			i = (byte) (i + 1);
		}
		if (leaderCount == 0) {
			return actingGeneral;
		}
		return governors[nextRandom() % leaderCount];
	}

	private void aiEmployOrSearch(byte group) {
		actingGeneral = pickSmartGeneral(group);
		if (generalCount[group] < 10 && foundCount[group] > 0) {
			targetGeneral = foundGenerals[group][nextRandom()
					% foundCount[group]];
			recruit(group, actingGeneral, targetGeneral);
		} else {
			searchCity(group, actingGeneral);
		}
	}

	private int rollDomesticCost(short attacker) {
		byte bonus;
		byte level = intelligence[attacker];
		int power = 10;
		// Gives 10, 14 or 18, plus an even bonus from 0 to 8.
		if (level > 70) {
			power += 8;
		} else if (level > 50) {
			power += 4;
		}
		bonus = (byte) (nextRandom() % 5);
		return power + 2 * bonus;
	}

	private int rollDevelopGain(short attacker, int base) {
		byte level = intelligence[attacker];
		// Level 50 with base 40 gives 14 to 20.
		if (level < 12) {
			return 1;
		}
		int maxCost = level * base / 100;
		int minCost = maxCost * 7 / 10;
		return minCost + nextRandom() % (maxCost - minCost + 1);
	}

	private int rollFloodControlCost(short attacker) {
		byte difficulty = intelligence[attacker];
		int bonus = 10;
		if (difficulty > 70) {
			bonus += 6;
		} else if (difficulty > 50) {
			bonus += 3;
		}
		return bonus + nextRandom() % 4;
	}

	private void aiDevelopAgriculture(byte group, short target) {
		developAgriculture(group, target, rollDomesticCost(target));
	}

	private void aiDevelopCommerce(byte group, short target) {
		developCommerce(group, target, rollDomesticCost(target));
	}

	private void aiGrowPopulation(byte group, short target) {
		growPopulation(group, target, rollDomesticCost(target));
	}

	private void aiBuildFloodControl(byte group, short target) {
		buildFloodControl(group, target, rollFloodControlCost(target));
	}

	private void aiChooseDevelopment(byte group) {
		actingGeneral = pickSmartGeneral(group);
		// A stat at or above its limit of 999 or 990000 is skipped, and aiBuildFloodControl is the last
		// fallback.
		if (disasterPrevention[group] < 60) {
			aiBuildFloodControl(group, actingGeneral);
		} else if (nextRandom() % 2 > 0) {
			if (agriculture[group] < 999 && commerce[group] < 999) {
				// When both stats are open, currentMonth from 4 to 9 prefers aiDevelopCommerce.
				if (currentMonth >= 4 && currentMonth < 10) {
					aiDevelopCommerce(group, actingGeneral);
				} else {
					aiDevelopAgriculture(group, actingGeneral);
				}
			} else if (agriculture[group] < 999) {
				aiDevelopAgriculture(group, actingGeneral);
			} else if (commerce[group] < 999) {
				aiDevelopCommerce(group, actingGeneral);
			} else if (population[group] < 990000) {
				aiGrowPopulation(group, actingGeneral);
			} else {
				aiBuildFloodControl(group, actingGeneral);
			}
		} else if (population[group] < 990000) {
			aiGrowPopulation(group, actingGeneral);
		} else {
			aiBuildFloodControl(group, actingGeneral);
		}
	}

	private void takeTurn() {
		int mode;
		byte unitId, attempt;
		unitId = factionCities[actingFaction][nextRandom() % cityCounts[actingFaction]];
		if (gold[unitId] < 50
				|| (agriculture[unitId] >= 999 && commerce[unitId] >= 999
						&& population[unitId] >= 990000 && disasterPrevention[unitId] >= 99)) {
			// With mode 150, only healing, seeking and leader actions can be rolled. With 350, the
			// weights are 10, 40, 100 and 200.
			mode = 150;
		} else {
			mode = 350;
		}
		attempt = 0;
		while (attempt < 10) {
			int roll;
			roll = nextRandom() % mode;
			if (roll < 10) {
				if (tryMarketOrAcademy(unitId)) {
					break;
				}
			} else if (roll < 50) {
				if (plotAgainstDisloyal(unitId)) {
					break;
				}
			} else if (roll < 150) {
				aiEmployOrSearch(unitId);
				break;
			} else if (roll < 350) {
				aiChooseDevelopment(unitId);
				break;
			}
			attempt = (byte) (attempt + 1);
		}
		// Ten failed heal or seek rolls fall back to a leader action.
		if (attempt == 10) {
			aiEmployOrSearch(unitId);
		}
	}

	public final boolean canRetreat(short id, short id2) {
		if (loyalty[id2] > 99) {
			return false;
		}
		// Charisma 80 and intelligence 90 give (830 * 10 / 99 - 70) / 5 = 2. Results of 4 and 5 are
		// raised to 6 and 8.
		int i = ((charisma[id] * 7 + intelligence[id] * 3) * 10 / 99 - 70) / 5;
		if (i == 4) {
			i = 6;
		} else if (i == 5) {
			i = 8;
		}
		if (energy[id2] + loyalty[id2] - i + random.nextInt() % 4 < 100) {
			return true;
		}
		return false;
	}

	/**
	 * 按比例缩放伤害，限制在 1/3 到 2 倍之间，再加一成
	 */
	private int scaleDamage(short generalId, short attack, short defense) {
		// defense must be nonzero. With force 60, attack 300 and defense 100, the 180 is capped to 120
		// and returned as 132.
		int scaled = force[generalId] * attack / defense;
		if (scaled > 2 * force[generalId]) {
			scaled = 2 * force[generalId];
		}
		if (scaled < force[generalId] / 3) {
			scaled = force[generalId] / 3;
		}
		return scaled + scaled / 10;
	}

	public final byte damagePoints(short generalId, short attack, short defense) {
		byte points = (byte) (scaleDamage(generalId, attack, defense) / 20);
		// Never returns less than 1.
		if (points > 0) {
			return points;
		}
		return 1;
	}

	public final byte rollStrike(short generalId, short attack, short defense) {
		if (duelRewardEligible && targetGeneral == 4 && generalId != 4) {
			duelRewardEligible = false;
		}
		byte aggressionChance;
		if (generalId == actingGeneral) {
			aggressionChance = (byte) (7 + weaponMatchup);
		} else {
			aggressionChance = (byte) (7 - weaponMatchup);
		}
		// The hit chance in tenths is 7 plus weaponMatchup against actingGeneral and 7 minus
		// weaponMatchup against others.
		if (nextRandom() % 10 < aggressionChance) {
			return (byte) (scaleDamage(generalId, attack, defense) / 5);
		}
		return (byte) 0;
	}

	public final byte rollCounter(short generalId, short attack, short defense) {
		this.pendingCommand = 3;
		if (this.duelRewardEligible && this.targetGeneral == 4 && generalId != 4) {
			this.duelRewardEligible = false;
		}
		byte counterChance;
		if (generalId == this.actingGeneral) {
			counterChance = (byte) (2 + this.weaponMatchup);
		} else {
			counterChance = (byte) (2 - this.weaponMatchup);
		}
		if (this.nextRandom() % 10 < counterChance) {
			return (byte) (this.scaleDamage(generalId, attack, defense) / 2);
		}
		// A miss returns a negative value from -22 to -14.
		return (byte) (this.random.nextInt() % 5 - 18);
	}

	public final short sumPower(boolean home) {
		short total = 0;
		if (home) {
			// Index 0 is excluded from the sum.
			for (byte kind = 1; kind < 4; ++kind) {
				total += this.homeKindTotals[kind];
			}
		} else {
			for (byte kind = 1; kind < 4; ++kind) {
				total += this.awayKindTotals[kind];
			}
		}
		return total;
	}

	public final boolean listCustomGenerals() {
		this.pickListCount = 0;
		short n;
		// Takes ids 229 to 231 in order and stops at the first one whose generalIds is not positive.
		for (n = 229; n < 232 && this.generalIds[n] > 0; ++n) {
			this.generalMarked[n] = false;
			this.pickList[this.pickListCount++] = n;
		}
		if (n > 229) {
			this.listCityGenerals = false;
			this.singleSelect = false;
			return true;
		}
		return false;
	}

	public final void setupCustomRuler(byte city) {
		// Slot 8 is always used for this group.
		this.playerIndex = 8;
		this.factionIds[8] = 8;
		this.rulers[8] = this.selectedGenerals[0];
		this.cityCounts[8] = 1;
		this.factionCities[8][0] = city;
		this.cityOwners[city] = this.selectedGenerals[0];
		this.governors[city] = this.selectedGenerals[0];
		this.generalCount[city] = this.selectedGeneralCount;
		this.cityTroops[city] = 0;
		for (byte member = 0; member < this.selectedGeneralCount; ++member) {
			this.loyalty[this.selectedGenerals[member]] = 99;
			this.cityGenerals[city][member] = this.selectedGenerals[member];
			this.cityTroops[city] += this.soldiers[this.selectedGenerals[member]];
		}
		// This runs after the loop so the leader's 99 is overwritten with 100. plotAgainstDisloyal only
		// considers values below 100, and canRetreat returns false above 99.
		this.loyalty[this.selectedGenerals[0]] = 100;
	}

	public final void saveCustomGenerals() {
		short recordSize = writeSlots(saveBuffer, (short) 0);
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("newPs", true, 1, true);
			// The data is always in record 1. It is overwritten when present and added otherwise.
			if (store.getNumRecords() > 0) {
				store.setRecord(1, saveBuffer, 0, recordSize);
			} else {
				store.addRecord(saveBuffer, 0, recordSize);
			}
			// close every nested open of the store
			try {
				// Each open of a record store needs its own close. The loop ends when
				// RecordStoreNotOpenException reports the store fully closed.
				for (int recordNumber = 0; recordNumber < 100; recordNumber++) {
					store.closeRecordStore();
				}
				return;
			} catch (RecordStoreNotOpenException recordNotOpen) {
				return;
			}
		} catch (Exception exc) {
			if (store != null) {
				try {
					for (int recordNumber = 0; recordNumber < 100; recordNumber++) {
						store.closeRecordStore();
					}
					return;
				} catch (RecordStoreNotOpenException recordNotOpen) {
					return;
				} catch (Exception exc2) {
					return;
				}
			}
			return;
		}
	}

	/**
	 * 动态矩阵窗口算法
	 * 
	 * @param base       目标值
	 * @param cursor     当前光标
	 * @param windowSize 窗口大小
	 * @return 窗口左边的位置
	 */
	private static byte clampWindow(byte base, byte cursor, byte windowSize) {
		// The window is 8 wide. With base 10, cursor 12 and windowSize 20, left is 23 / 2 - 4 = 7,
		// so the window shows 7 to 14.
		int left;
		if (cursor - base > 6) {
			left = base - 1;
			if (left < 0) {
				left = 0;
			}
		} else if (cursor - base >= 0) {
			left = (base + cursor + 1) / 2 - 4;
			if (left < 0) {
				left = 0;
			} else if (left + 7 >= windowSize) {
				left = windowSize - 8;
			}
		} else if (cursor - base > -7) {
			left = (base + cursor) / 2 - 3;
			if (left < 0) {
				left = 0;
			} else if (left + 7 >= windowSize) {
				left = windowSize - 8;
			}
		} else {
			left = base - 6;
			if (left + 7 >= windowSize) {
				left = windowSize - 8;
			}
		}
		return (byte) left; // 返回左边的值
	}

	private static void linkNeighbors(byte row, byte col, int maxDist, byte[][] links, short[][] weights) {
		// The grid is 8 by 8 with k = row * 8 + col, so row 2, col 3 gives 19. Each neighbour
		// stores k and the cost in its own direction slot, and directions off the edge get 255 and
		// a link to k itself.
		byte k = (byte) ((row << 3) + col);
		// 如果格子不是从最左边所在的列开始，可向左走一格，权重是移动到左边的格子的消耗
		if (col > 0) {
			weights[k - 1][0] = (byte) maxDist;
			links[k - 1][0] = k;
		} else {
			weights[k][1] = 255; // 无法向这个方向移动，赋为最大值
			links[k][1] = k;
		}
		// 如果格子不是到最右边为止的列，可向右走一格，权重是移动到右边的格子的消耗
		if (col < 7) // col是列坐标
		{
			weights[k + 1][1] = (byte) maxDist;
			links[k + 1][1] = k;
		} else {
			weights[k][0] = 255; // 无法向这个方向移动，赋为最大值
			links[k][0] = k;
		}
		// 如果格子不是最上面的一行，可向上走一行，权重是移动到上面的格子的消耗
		if (row > 0) // row是行坐标
		{
			weights[k - 8][2] = (byte) maxDist;
			links[k - 8][2] = k;
		} else {
			weights[k][3] = 255;
			links[k][3] = k;
		}
		// 如果格子不是最下面的一行，可向下走一行，权重是移动到下面的格子的消耗
		if (row < 7) {
			weights[k + 8][3] = (byte) maxDist;
			links[k + 8][3] = k;
		} else {
			weights[k][2] = 255;
			links[k][2] = k;
		}
	}

	private boolean canRaid(int targetGeneral) {
		if (!this.hasCandidate(this.battleCity, this.aiLord)) {
			return false;
		}
		// Targets with soldiers of 400 or more are never raided.
		if (this.soldiers[this.aiArmy[targetGeneral]] >= 400) {
			return false;
		}
		short n = 0;
		for (byte b = 0; b < this.playerArmySize; ++b) {
			if (this.playerArmyStates[b] <= 0 || this.playerArmyStates[b] >= 4) {
				// Enemies with playerArmyStates outside 1 to 3 add 500 plus their soldiers. The short total
				// wraps past 32767.
				n += 500;
				n += this.soldiers[this.playerArmy[b]];
			}
		}
		// One such enemy worth 160 gives 660 * 2 / 33 = 40, so the raid goes ahead when the
		// target's soldiers are below 40.
		if ((n << 1) / 33 > this.soldiers[this.aiArmy[targetGeneral]]) {
			return true;
		}
		return false;
	}

    /**
     * Shared game tables held as parallel arrays indexed by region or general id; the methods change
     * them in place and report their choices through currentCity, targetCity, awayTacticPoints and
     * awayTactic.
     */
    /**
     * The board is 7 rows by 16 columns, which is why tryBattleTactic keeps rows within 0..6 and
     * columns within 0..15.
     */

    /**
     * Needs at least 7 tactic points. Below 8 only the 7-point tactic (event 51) is tried. From 8
     * up, the 7-point tactic also requires the own unit to have unitKind 2, and the 8-point
     * tactic (event 68) comes next. Each success deducts its cost and returns, so at most one
     * tactic fires per call and the points never go below zero.
     */
    private void tryBattleTactic() {
        if (awayTacticPoints < 7) {
            return;
        }
        if (awayTacticPoints < 8) {
            // Index 0 on each side is never examined.
            for (byte enemy = 1; enemy < awayUnits; enemy++) {
                if (alive[1][enemy] && unitKind[1][enemy] == 2) {
                    // Only cells 5 and 6 columns to the left are tried: an enemy at column 9
                    // checks columns 4 and 3. A negative column stops the scan, since a larger
                    // reach only moves further left.
                    for (byte reach = 5; reach < 7; reach++) {
                        byte col = (byte) (unitCol[1][enemy] - reach);
                        byte row = unitRow[1][enemy];
                        if (col < 0) {
                            break;
                        }
                        // cells flagged with 0x40 are the ones the tactic can target
                        if ((board[row][col] & 0x40) != 0) {
                            for (byte own = 1; own < homeUnits; own++) {
                                if (alive[0][own] && unitCol[0][own] == col && unitRow[0][own] == row) {
                                    awayTacticPoints -= 7;
                                    awayTactic = 51;
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            return;
        }
        for (byte enemy = 1; enemy < awayUnits; enemy++) {
            if (alive[1][enemy] && unitKind[1][enemy] == 2) {
                for (byte reach = 5; reach < 7; reach++) {
                    byte col = (byte) (unitCol[1][enemy] - reach);
                    byte row = unitRow[1][enemy];
                    if (col < 0) {
                        break;
                    }
                    if ((board[row][col] & 0x40) != 0) {
                        for (byte own = 1; own < homeUnits; own++) {
                            if (alive[0][own] && unitCol[0][own] == col && unitRow[0][own] == row
                                    && unitKind[0][own] == 2) {
                                awayTacticPoints -= 7;
                                awayTactic = 51;
                                return;
                            }
                        }
                    }
                }
            }
        }
        // any living enemy next to a flagged cell
        for (byte enemy = 1; enemy < awayUnits; enemy++) {
            if (alive[1][enemy]) {
                byte col = unitCol[1][enemy];
                byte row = unitRow[1][enemy];
                // Each bound guards only its own neighbour because && binds tighter than ||, so
                // the board is never indexed outside 0..6 by 0..15.
                if (row > 0 && (board[row - 1][col] & 0x40) != 0 || row < 6 && (board[row + 1][col] & 0x40) != 0
                        || col > 0 && (board[row][col - 1] & 0x40) != 0 || col < 15 && (board[row][col + 1] & 0x40) != 0) {
                    awayTacticPoints -= 8;
                    awayTactic = 68;
                    return;
                }
            }
        }
    }

    /**
     * collapseList always runs; chooseLeader runs only when slot 0 holds id 0, which
     * transferGenerals can leave behind by zeroing moved slots.
     */
    private void refreshRegion(byte region) {
        if (cityGenerals[region][0] == 0) {
            collapseList(region, cityGenerals[region], (int) generalCount[region]);
            chooseLeader(region, cityGenerals[region], generalCount[region]);
            return;
        }
        collapseList(region, cityGenerals[region], (int) generalCount[region]);
    }

    /**
     * Each general counts as 200 strength. A neighbour with 1000 and 3 generals (1600) against a
     * region with 800 and 2 (1200) gives a gap of 400. Returns -20000 when the region has no
     * neighbours.
     */
    private int maxNeighborStrengthGap(byte region) {
        int best = -20000;
        for (byte n = 0; n < adjacencyCounts[region]; n++) {
            byte neighbor = adjacency[region][n];
            int gap = cityTroops[neighbor] + generalCount[neighbor] * 200 - cityTroops[region]
                    - generalCount[region] * 200;
            if (best < gap) {
                best = gap;
            }
        }
        return best;
    }

    /**
     * An interior unit is picked when nextRandom() % 10 is 7 to 9 and one exists, or when there
     * are no active units. Mode 460 makes the aiChooseDevelopment band reachable; mode 220 does not.
     */
    private void chooseAction() {
        int mode = 0;
        byte unit = 0;
        try {
            if ((nextRandom() % 10 > 6 && interiorCount > 0) || frontierCount <= 0) {
                unit = interiorCities[nextRandom() % interiorCount];
            } else {
                unit = frontierCities[nextRandom() % frontierCount];
            }
            // The attack band requires gold of at least 50 plus any one of these four
            // values below its cap.
            if (gold[unit] >= 50
                    && (agriculture[unit] < 999 || commerce[unit] < 999
                    || population[unit] < 990000 || disasterPrevention[unit] < 99))
                mode = 460;
            else
                mode = 220;
        } catch (Exception ex) { System.out.println("other first"); }
        byte i;
        // Bands of r: below 40 heal, 40..119 seek, 120..219 leader attack, 220..459 aiChooseDevelopment.
        // Heal and seek end the loop only when they succeed, so after 10 failures the leader
        // attack runs.
        for (i = 0; i < 10; i++) {
            int r;
            if ((r = nextRandom() % mode) < 40) {
                if (tryMarketOrAcademy(unit)) break;
            } else if (r < 120) {
                if (plotAgainstDisloyal(unit)) break;
            } else if (r < 220) {
                aiEmployOrSearch(unit);
                break;
            } else if (r < 460) {
                aiChooseDevelopment(unit);
                break;
            }
        }
        if (i == 10) aiEmployOrSearch(unit);
    }

    // Splits the region's generals into three slot lists, each sorted best first; returns the three counts.
    private byte[] classifyGenerals(byte region, byte[] strongSlots, byte[] smartSlots, byte[] otherSlots) {
        byte[] counts = new byte[3];
        for (byte slot = 0; slot < generalCount[region]; slot++) {
            // Ties between the two stats go to the strong list. The three lists together never
            // hold more than generalCount[region] slots.
            if (force[cityGenerals[region][slot]] >= intelligence[cityGenerals[region][slot]]
                    && force[cityGenerals[region][slot]] >= 80) {
                strongSlots[counts[0]++] = slot;
            } else if (intelligence[cityGenerals[region][slot]] >= 80) {
                smartSlots[counts[1]++] = slot;
            } else {
                otherSlots[counts[2]++] = slot;
            }
        }
        // Exchange sort, best first. Equal keys are not swapped.
        for (byte i = 0; i < counts[0] - 1; i++) {
            for (int j = i + 1; j < counts[0]; j++) {
                if (force[cityGenerals[region][strongSlots[i]]] < force[cityGenerals[region][strongSlots[j]]]) {
                    byte tmp = strongSlots[i];
                    strongSlots[i] = strongSlots[j];
                    strongSlots[j] = tmp;
                }
            }
        }
        for (byte i = 0; i < counts[1] - 1; i++) {
            for (int j = i + 1; j < counts[1]; j++) {
                if (intelligence[cityGenerals[region][smartSlots[i]]] < intelligence[cityGenerals[region][smartSlots[j]]]) {
                    byte tmp = smartSlots[i];
                    smartSlots[i] = smartSlots[j];
                    smartSlots[j] = tmp;
                }
            }
        }
        for (byte i = 0; i < counts[2] - 1; i++) {
            for (int j = i + 1; j < counts[2]; j++) {
                if (intelligence[cityGenerals[region][otherSlots[i]]] + force[cityGenerals[region][otherSlots[i]]]
                        < intelligence[cityGenerals[region][otherSlots[j]]] + force[cityGenerals[region][otherSlots[j]]]) {
                    byte tmp = otherSlots[i];
                    otherSlots[i] = otherSlots[j];
                    otherSlots[j] = tmp;
                }
            }
        }
        return counts;
    }

    // Moves the chosen leader into slot 0; the region's lord always takes that slot.
    private void pickLeader(short[] generals, byte count) {
        short best = generals[0];
        byte bestIntellect = -1;
        int bestSum = -1;
        byte bestSlot = 0;
        for (byte slot = 0; slot < count; slot++) {
            // This compares against the lord of currentCity, not a region passed in.
            if (generals[slot] == cityOwners[currentCity]) {
                short tmp = generals[0];
                generals[0] = generals[slot];
                generals[slot] = tmp;
                return;
            }
            // Tiers: intelligence 90 and up ranks by intelligence, 80 and up by the sum of both stats
            // while no 90 is held, 70 and up while no 80 is held.
            if (intelligence[generals[slot]] >= 90) {
                if (intelligence[generals[slot]] > bestIntellect) {
                    best = generals[slot];
                    bestIntellect = intelligence[generals[slot]];
                    bestSlot = slot;
                }
            } else if (intelligence[generals[slot]] >= 80 && bestIntellect < 90) {
                if (bestIntellect < 80 || intelligence[generals[slot]] + force[generals[slot]] > bestSum) {
                    best = generals[slot];
                    bestIntellect = intelligence[generals[slot]];
                    bestSum = intelligence[generals[slot]] + force[generals[slot]];
                    bestSlot = slot;
                }
            } else if (intelligence[generals[slot]] >= 70 && bestIntellect < 80) {
                if (bestIntellect < 70 || intelligence[generals[slot]] + force[generals[slot]] > bestSum) {
                    best = generals[slot];
                    bestIntellect = intelligence[generals[slot]];
                    bestSum = intelligence[generals[slot]] + force[generals[slot]];
                    bestSlot = slot;
                }
            } else if (bestIntellect < 70 && intelligence[generals[slot]] + force[generals[slot]] > bestSum) {
                best = generals[slot];
                bestSum = intelligence[generals[slot]] + force[generals[slot]];
                bestSlot = slot;
            }
        }
        generals[bestSlot] = generals[0];
        generals[0] = best;
    }

    /**
     * Only neighbours under a different lord count. Returns -10000000 when there are none.
     */
    private int maxEnemyThreat(byte region) {
        int best = -10000000;
        for (byte n = 0; n < adjacencyCounts[region]; n++) {
            byte neighbor = adjacency[region][n];
            if (cityOwners[neighbor] != cityOwners[region]) {
                int threat = scoreMove(neighbor, region);
                if (best < threat) {
                    best = threat;
                }
            }
        }
        return best;
    }

    /**
     * Moves generals from targetCity to currentCity and stops once currentCity holds 10. Moved slots
     * are zeroed in place and left as gaps; both regions are refreshed at the end.
     */
    private void transferGenerals(int budget) {
        // Each list is sized to the full member count because classifyGenerals may put every
        // general into one list.
        byte[] smartSlots = new byte[generalCount[targetCity]];
        byte[] strongSlots = new byte[generalCount[targetCity]];
        byte[] otherSlots = new byte[generalCount[targetCity]];
        byte[] counts;
        byte strongCount = (counts = classifyGenerals(targetCity, strongSlots, smartSlots, otherSlots))[0];
        byte smartCount = counts[1];
        byte otherCount = counts[2];
        if (budget < 50) {
            int keep;
            byte[] keepList = otherSlots;
            // Scans each list from its lowest-ranked end for a general with loyalty 70 or more.
            for (keep = otherCount - 1; keep >= 0 && loyalty[cityGenerals[targetCity][otherSlots[keep]]] < 70; keep--) {}
            if (keep < 0) {
                keepList = smartSlots;
                for (keep = smartCount - 1; keep >= 0 && loyalty[cityGenerals[targetCity][smartSlots[keep]]] < 70; keep--) {}
            }
            if (keep < 0) {
                keepList = strongSlots;
                for (keep = strongCount - 1; keep >= 0 && loyalty[cityGenerals[targetCity][strongSlots[keep]]] < 70; keep--) {}
            }
            int keepSlot;
            // With no such general, the most loyal one wins; the first slot wins ties.
            if (keep < 0) {
                byte bestLoyalty = loyalty[cityGenerals[targetCity][0]];
                keepSlot = 0;
                for (int slot = 1; slot < generalCount[targetCity]; slot++) {
                    if (bestLoyalty < loyalty[cityGenerals[targetCity][slot]]) {
                        keepSlot = slot;
                        bestLoyalty = loyalty[cityGenerals[targetCity][slot]];
                    }
                }
            } else {
                keepSlot = keepList[keep];
            }
            for (int n = 0; n < strongCount && generalCount[currentCity] < 10; n++) {
                if (strongSlots[n] != keepSlot) {
                    generalCount[targetCity]--;
                    cityGenerals[currentCity][generalCount[currentCity]] = cityGenerals[targetCity][strongSlots[n]];
                    cityGenerals[targetCity][strongSlots[n]] = 0;
                    generalCount[currentCity]++;
                }
            }
            for (int n = 0; n < smartCount && generalCount[currentCity] < 10; n++) {
                if (smartSlots[n] != keepSlot) {
                    generalCount[targetCity]--;
                    cityGenerals[currentCity][generalCount[currentCity]] = cityGenerals[targetCity][smartSlots[n]];
                    cityGenerals[targetCity][smartSlots[n]] = 0;
                    generalCount[currentCity]++;
                }
            }
            for (int n = 0; n < otherCount && generalCount[currentCity] < 10; n++) {
                if (otherSlots[n] != keepSlot) {
                    generalCount[targetCity]--;
                    cityGenerals[currentCity][generalCount[currentCity]] = cityGenerals[targetCity][otherSlots[n]];
                    cityGenerals[targetCity][otherSlots[n]] = 0;
                    generalCount[currentCity]++;
                }
            }
        } else {
            // Starting at index 1 and stepping by 2 leaves the top-ranked strong and smart
            // generals behind. The budget is checked before each subtraction, so the last move can
            // push it below zero.
            for (int n = 1; n < strongCount && generalCount[currentCity] < 10 && budget > 0; n += 2) {
                generalCount[targetCity]--;
                cityGenerals[currentCity][generalCount[currentCity]] = cityGenerals[targetCity][strongSlots[n]];
                budget -= rateUnit(cityGenerals[targetCity][strongSlots[n]]);
                cityGenerals[targetCity][strongSlots[n]] = 0;
                generalCount[currentCity]++;
            }
            for (int n = 1; n < smartCount && generalCount[currentCity] < 10 && budget > 0; n += 2) {
                generalCount[targetCity]--;
                cityGenerals[currentCity][generalCount[currentCity]] = cityGenerals[targetCity][smartSlots[n]];
                budget -= rateUnit(cityGenerals[targetCity][smartSlots[n]]);
                cityGenerals[targetCity][smartSlots[n]] = 0;
                generalCount[currentCity]++;
            }
            for (int n = 0; n < otherCount && generalCount[currentCity] < 10 && budget > 0; n += 2) {
                generalCount[targetCity]--;
                cityGenerals[currentCity][generalCount[currentCity]] = cityGenerals[targetCity][otherSlots[n]];
                budget -= rateUnit(cityGenerals[targetCity][otherSlots[n]]);
                cityGenerals[targetCity][otherSlots[n]] = 0;
                generalCount[currentCity]++;
            }
            // Keeps at least one general in targetCity. The != 0 test skips slots that the loop
            // above already emptied.
            for (int n = otherCount - 1; n >= 0 && generalCount[currentCity] < 10 && budget > 0
                    && generalCount[targetCity] > 1; n--) {
                if (cityGenerals[targetCity][otherSlots[n]] != 0) {
                    generalCount[targetCity]--;
                    cityGenerals[currentCity][generalCount[currentCity]] = cityGenerals[targetCity][otherSlots[n]];
                    budget -= rateUnit(cityGenerals[targetCity][otherSlots[n]]);
                    cityGenerals[targetCity][otherSlots[n]] = 0;
                    generalCount[currentCity]++;
                }
            }
        }
        refreshRegion(currentCity);
        refreshRegion(targetCity);
    }

    // Picks the strongest friendly neighbor as targetCity; returns 1 for a border neighbor, 0 otherwise, -1 for none.
    private int pickSupportNeighbor(byte region) {
        byte safeBest = 0;
        byte borderBest = 0;
        int safePower = -1;
        int borderPower = -1;
        for (byte n = 0; n < adjacencyCounts[region]; n++) {
            byte neighbor = adjacency[region][n];
            if (cityOwners[neighbor] == cityOwners[region]) {
                if (!isFrontier(neighbor)) {
                    if (gold[neighbor] + food[neighbor] > safePower) {
                        safePower = gold[neighbor] + food[neighbor];
                        safeBest = neighbor;
                    }
                } else if (safePower < 1500 && gold[neighbor] + food[neighbor] > borderPower) {
                    borderPower = gold[neighbor] + food[neighbor];
                    borderBest = neighbor;
                }
            }
        }
        if (safePower >= 1500) {
            targetCity = safeBest;
            return 0;
        }
        if (borderPower - safePower >= 800 && borderPower >= 1500) {
            targetCity = borderBest;
            return 1;
        }
        if (safePower >= 800) {
            targetCity = safeBest;
            return 0;
        }
        return -1;
    }

    /**
     * Same scheme with limits 2000, 3000 and 1000, but the border lead is measured against the
     * region's own power. A region at 1500 against a border neighbour at 3200 leads by 1700 and
     * returns 1.
     */
    private int pickStrongNeighbor(byte region) {
        byte safeBest = 0;
        byte borderBest = 0;
        int safePower = -1;
        int borderPower = -1;
        for (byte n = 0; n < adjacencyCounts[region]; n++) {
            byte neighbor = adjacency[region][n];
            if (cityOwners[neighbor] == cityOwners[region]) {
                if (!isFrontier(neighbor)) {
                    if (gold[neighbor] + food[neighbor] > safePower) {
                        safePower = gold[neighbor] + food[neighbor];
                        safeBest = neighbor;
                    }
                } else if (safePower < 2000 && gold[neighbor] + food[neighbor] > borderPower) {
                    borderPower = gold[neighbor] + food[neighbor];
                    borderBest = neighbor;
                }
            }
        }
        if (safePower >= 2000) {
            targetCity = safeBest;
            return 0;
        }
        if (borderPower - gold[region] - food[region] >= 1000 && borderPower >= 3000) {
            targetCity = borderBest;
            return 1;
        }
        if (safePower >= 1000) {
            targetCity = safeBest;
            return 0;
        }
        return -1;
    }

    /**
     * An interior region with more than one general that touches a border region sends all but one
     * general to it; only this path returns true.
     */
    private boolean planInteriorMove() {
        int bestSafe = 20000;
        int bestBorder = 20000;
        int foundBorder = 0;
        for (byte n = 0; n < interiorCount; n++) {
            if (generalCount[interiorCities[n]] > 1) {
                for (byte m = 0; m < adjacencyCounts[interiorCities[n]]; m++) {
                    byte neighbor = adjacency[interiorCities[n]][m];
                    if (isFrontier(neighbor)) {
                        targetCity = interiorCities[n];
                        currentCity = neighbor;
                        transferTroops(generalCount[interiorCities[n]] - 1);
                        return true;
                    }
                }
                for (byte m = 0; m < adjacencyCounts[interiorCities[n]]; m++) {
                    byte neighbor = adjacency[interiorCities[n]][m];
                    for (byte f = 0; f < adjacencyCounts[neighbor]; f++) {
                        if (isFrontier(adjacency[neighbor][f])) {
                            targetCity = interiorCities[n];
                            currentCity = neighbor;
                            transferTroops(generalCount[interiorCities[n]] - 1);
                        }
                    }
                }
            }
        }
        for (byte n = 0; n < interiorCount; n++) {
            if (gold[interiorCities[n]] > 4000 || food[interiorCities[n]] > 4000) {
                for (byte m = 0; m < adjacencyCounts[interiorCities[n]]; m++) {
                    byte neighbor = adjacency[interiorCities[n]][m];
                    if (gold[neighbor] <= 3000 || food[neighbor] <= 3000) {
                        if (isFrontier(neighbor) && bestBorder > gold[neighbor] + food[neighbor]) {
                            foundBorder = 1;
                            bestBorder = gold[neighbor] + food[neighbor];
                            currentCity = neighbor;
                            targetCity = interiorCities[n];
                        }
                        if (foundBorder <= 0 && bestSafe > gold[neighbor] + food[neighbor]) {
                            bestSafe = gold[neighbor] + food[neighbor];
                            currentCity = neighbor;
                            targetCity = interiorCities[n];
                        }
                    }
                }
            }
            if (bestBorder < 20000 || bestSafe < 20000) {
                takeSuppliesFromTarget(1);
            }
        }
        return false;
    }

    /**
     * Finds the least loyal general in regions 1..36 outside the active lord's rule. On ties the
     * first one found is kept. If no general's loyalty is below 100, nothing is tried.
     */
    private boolean tryPoachGeneral() {
        byte weakRegion = 0;
        byte smartRegion = 0;
        short weakGeneral = 0;
        short smartGeneral = 0;
        byte lowestLoyalty = 100;
        for (byte r = 1; r < 37; r++) {
            byte region = r;
            if (cityOwners[region] != rulers[actingFaction]) {
                for (byte slot = 0; slot < generalCount[region]; slot++) {
                    if (lowestLoyalty > loyalty[cityGenerals[region][slot]]) {
                        weakRegion = region;
                        weakGeneral = cityGenerals[region][slot];
                        lowestLoyalty = loyalty[weakGeneral];
                    }
                }
            }
        }
        if (lowestLoyalty == 100) {
            return false;
        }
        byte bestIntellect = 0;
        for (byte n = 0; n < cityCounts[actingFaction]; n++) {
            for (byte slot = 0; slot < generalCount[factionCities[actingFaction][n]]; slot++) {
                if (intelligence[cityGenerals[factionCities[actingFaction][n]][slot]] > bestIntellect) {
                    smartRegion = factionCities[actingFaction][n];
                    smartGeneral = cityGenerals[smartRegion][slot];
                    bestIntellect = intelligence[smartGeneral];
                }
            }
        }
        // A direct swap needs loyalty below 35 and room for another general in the receiving
        // region.
        if (loyalty[weakGeneral] < 35 && generalCount[smartRegion] < 10) {
            aiEnticeGeneral((byte) smartRegion, (byte) weakRegion, smartGeneral, (short) weakGeneral);
            return true;
        }
        short envoy = 0;
        byte bestWar = 0;
        for (byte n = 0; n < cityCounts[playerIndex]; n++) {
            for (byte slot = 0; slot < generalCount[factionCities[playerIndex][n]]; slot++) {
                short general = cityGenerals[factionCities[playerIndex][n]][slot];
                // Loyalty 100 never qualifies. At 97..99 the general's intelligence must be at least
                // 70 below bestIntellect, at 90..96 at least 40 below, and otherwise at least 20
                // below. With bestIntellect 95, a general at loyalty 92 with intelligence 50 passes,
                // since 50 + 40 = 90 is at most 95.
                if (force[general] > bestWar && loyalty[general] < 100
                        && (loyalty[general] <= 96 || intelligence[general] + 70 <= bestIntellect)
                        && (loyalty[general] <= 89 || intelligence[general] + 40 <= bestIntellect)
                        && intelligence[general] + 20 <= bestIntellect) {
                    envoy = general;
                    bestWar = force[general];
                }
            }
        }
        if (envoy != 0) {
            aiSowDiscord((byte) weakRegion, smartGeneral, (short) envoy);
            return true;
        }
        return false;
    }

    /**
     * With room and candidates, the general with the highest charisma is paired with a random
     * candidate. Otherwise the highest intelligence plus half of charisma is chosen; integer
     * division makes charisma 75 add 37. Ties keep the earlier slot.
     */
    private void reassignGovernor(byte region) {
        if (generalCount[region] < 10 && foundCount[region] > 0) {
            short chosen = cityGenerals[region][0];
            byte bestPolitics = charisma[chosen];
            for (byte slot = 1; slot < generalCount[region]; slot++) {
                if (bestPolitics < charisma[cityGenerals[region][slot]]) {
                    chosen = cityGenerals[region][slot];
                    bestPolitics = charisma[chosen];
                }
            }
            recruit(region, chosen, foundGenerals[region][nextRandom() % foundCount[region]]);
            return;
        }
        short chosen = cityGenerals[region][0];
        int bestScore = intelligence[chosen] + charisma[chosen] / 2;
        for (byte slot = 1; slot < generalCount[region]; slot++) {
            if (bestScore < intelligence[cityGenerals[region][slot]] + charisma[cityGenerals[region][slot]] / 2) {
                chosen = cityGenerals[region][slot];
                bestScore = intelligence[chosen] + charisma[chosen] / 2;
            }
        }
        searchCity(region, chosen);
    }
	
	private void chooseAction2()
	{
		byte city;
		//PICK ONE OF THE FACTION'S CITIES, SOMETIMES ONE OF THE BORDER CITIES
		if(nextRandom() % 10 > 7 && interiorCount > 0)
			city = interiorCities[nextRandom() % interiorCount];
		else
			city = frontierCities[nextRandom() % frontierCount];
		//A CITY WITH GOLD THAT IS NOT FULLY DEVELOPED MAY ALSO BE DEVELOPED
		int limit;
		if(gold[city] < 50 || (agriculture[city] >= 999 && commerce[city] >= 999 && population[city] >= 990000 && disasterPrevention[city] >= 99))
			limit = 300;
		else
			limit = 500;
		//TRY UP TO 10 RANDOM ACTIONS
		byte tries;
		for(tries = 0; tries < 10; ++tries)
		{
			int action = nextRandom() % limit;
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
				for(byte i = 0; i < battle.frontierCount; ++i)
					if((battle.facilities[battle.frontierCities[i]] & 8) == 8 && battle.food[battle.frontierCities[i]] < 200 && battle.gold[battle.frontierCities[i]] >= 500 && battle.food[battle.frontierCities[i]] < lowest)
					{
						lowest = battle.food[battle.frontierCities[i]];
						bestCity = battle.frontierCities[i];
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
					for(byte i = 0; i < battle.frontierCount; ++i)
						if((battle.facilities[battle.frontierCities[i]] & 8) == 8 && battle.gold[battle.frontierCities[i]] < 200 && battle.food[battle.frontierCities[i]] >= 500 && battle.gold[battle.frontierCities[i]] < lowest)
						{
							lowest = battle.gold[battle.frontierCities[i]];
							bestCity = battle.frontierCities[i];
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
						for(byte i = 0; i < battle.frontierCount; ++i)
							for(byte j = 0; j < battle.generalCount[battle.frontierCities[i]]; ++j)
								if((battle.facilities[battle.frontierCities[i]] & 2) == 2 && battle.gold[battle.frontierCities[i]] >= 100 && battle.force[battle.cityGenerals[battle.frontierCities[i]][j]] > bestRank && battle.healBonus[battle.cityGenerals[battle.frontierCities[i]][j]] < 80 && battle.agilities[battle.cityGenerals[battle.frontierCities[i]][j]] >= 70)
								{
									bestCity = battle.frontierCities[i];
									officer = battle.cityGenerals[bestCity][j];
									bestRank = battle.force[officer];
								}
						if(bestRank > 0)
						{
							battle.studyAtAcademy((byte)bestCity, officer);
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
				short officer = cityGenerals[city][0];
				byte best = healBonus[officer];
				for(byte o = 1; o < generalCount[city]; ++o)
					if(best < healBonus[cityGenerals[city][o]])
					{
						officer = cityGenerals[city][o];
						best = healBonus[officer];
					}
				if(disasterPrevention[city] >= 60)
				{
					if(nextRandom() % 2 > 0)
					{
						if(agriculture[city] < 999 && commerce[city] < 999)
						{
							if(currentMonth >= 4 && currentMonth < 10)
							{
								aiDevelopAgriculture(city, officer);
								break;
							}
							aiDevelopCommerce(city, officer);
							break;
						}
						if(agriculture[city] < 999)
						{
							aiDevelopAgriculture(city, officer);
							break;
						}
						if(commerce[city] < 999)
						{
							aiDevelopCommerce(city, officer);
							break;
						}
					}
					if(population[city] < 990000)
					{
						aiGrowPopulation(city, officer);
						break;
					}
				}
				aiBuildFloodControl(city, officer);
				break;
			}
		}
		if(tries >= 10)
			reassignGovernor(city);
	}
	
	//EQUIVALENT TO SAVE
	public final synchronized int serialize(byte mode)
	{
		byte[] os = saveBuffer;
		//SAVE NUMBERS (THE FIRST 4 BYTES HOLD THE DATA LENGTH)
		short pos = 4;
		for(short i = 0; i < 8; ++i)
			os[pos++] = factionYetToAct[i];
		os[pos++] = playerIndex;
		os[pos++] = currentCity;
		os[pos++] = commandsLeft;
		os[pos++] = currentMonth;
		os[pos++] = (byte)currentYear;
		os[pos++] = (byte)(currentYear >> 8);
		os[pos++] = this.mode;
		//SAVE CITY DATA
		for(short i = 1; i < 37; ++i)
		{
			os[pos++] = (byte)cityOwners[i];
			os[pos++] = (byte)(cityOwners[i] >> 8);
			os[pos++] = (byte)governors[i];
			os[pos++] = (byte)(governors[i] >> 8);
			os[pos++] = publicOrder[i];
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
			os[pos++] = disasterPrevention[i];
			os[pos++] = generalCount[i];
			os[pos++] = hiddenCount[i];
			os[pos++] = foundCount[i];
			os[pos++] = (byte)cityTroops[i];
			os[pos++] = (byte)(cityTroops[i] >> 8);
			os[pos++] = (byte)reserveTroops[i];
			os[pos++] = (byte)(reserveTroops[i] >> 8);
			os[pos++] = treasures[i];
			os[pos++] = facilities[i];
			os[pos++] = shopTier[i];
			for(short j = 0; j < generalCount[i]; ++j)
				pos = writeShort(cityGenerals[i][j], saveBuffer, pos);
			for(short j = 0; j < foundCount[i]; ++j)
				pos = writeShort(foundGenerals[i][j], saveBuffer, pos);
			for(short j = 0; j < hiddenCount[i]; ++j)
				pos = writeShort(hiddenGenerals[i][j], saveBuffer, pos);
		}
		//SAVE OFFICER DATA
		for(short i = 1; i < 229; ++i)
		{
			os[pos++] = generalLevels[i];
			os[pos++] = force[i];
			os[pos++] = (byte)soldiers[i];
			os[pos++] = (byte)(soldiers[i] >> 8);
			os[pos++] = energy[i];
			os[pos++] = healBonus[i];
			os[pos++] = agilities[i];
			os[pos++] = intelligence[i];
			os[pos++] = loyalty[i];
			os[pos++] = (byte)experience[i];
			os[pos++] = (byte)(experience[i] >> 8);
			os[pos++] = weapons[i];
			os[pos++] = mounts[i];
		}
		pos = writeSlots(saveBuffer, pos);
		//SAVE FACTION LEADER IDS
		for(short i = 1; i <= 8; ++i)
		{
			os[pos++] = (byte)rulers[i];
			os[pos++] = (byte)(rulers[i] >> 8);
		}
		//SAVE TREATIES
		os[pos++] = allyCount;
		for(short i = 0; i < allyCount; ++i)
		{
			os[pos++] = allyFactions[i];
			os[pos++] = allianceMonths[i];
		}
		os[0] = (byte)pos;
		os[1] = (byte)(pos >> 8);
		os[2] = (byte)(pos >> 16);
		os[3] = (byte)(pos >> 24);
		//THE SAVE NAME FOLLOWS THE DATA
		byte[] nameBytes = new byte[100];
		saveTitle = new String();
		saveTitle = saveTitle = new StringBuffer().append(rulers[playerIndex]).append("_").append(currentYear).append("_").append(currentMonth).append("_").toString();
		try
		{
			nameBytes = saveTitle.getBytes("UTF-8");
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
	public final synchronized void saveLogin()
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore("login", true, RecordStore.AUTHMODE_PRIVATE, false);
			store.setMode(RecordStore.AUTHMODE_PRIVATE, false);
			byte[] n = storedUserName.getBytes("UTF-8");
			byte[] c = storedPassword.getBytes("UTF-8");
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
	public final void loadLogin()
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
			storedUserName = new String(n, "UTF-8");
			byte[] c = store.getRecord(2);
			storedPassword = new String(c, "UTF-8");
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
	public final synchronized int saveLocalRecord()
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
	public final synchronized boolean readLocalSaveLabel(int slot)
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
			loadedSave = store.getRecord(1);
			//THE SAVE NAME STARTS WHERE THE STORED DATA LENGTH POINTS
			int pos = loadedSave[3] << 24 | (loadedSave[2] << 16 & 0xFF0000) | (loadedSave[1] << 8 & 0xFF00) | (loadedSave[0] & 0xFF);
			byte bNameLength = loadedSave[pos++];
			byte[] name = new byte[50];
			for(byte i = 0; i < bNameLength; ++i)
				name[i] = loadedSave[pos++];
			view.labels[slot] = new String(name, "UTF-8");
			view.labels[slot] = view.formatSaveTitle(view.labels[slot]);
			view.bonus[slot] = loadedSave;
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
