package game;

public final class BattleThread extends Thread {

    public byte[] flags;

    public short[] unitIds;

    public byte[][] groupMembers;

    public short[] cellRange;

    public short[] bonuses2;

    public int[] experience;

    public byte[] cellRows;

    public int score;

    public byte rank;

    private int bestScore;

    private int bestIndex;

    public byte[] exportBuffer;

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

    public short[] auxScores;

    public byte[] auxFlags;

    public byte[] auxLevels;

    public String saveKey;

    public String loginName;

    public String footerText2;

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
        // A candidate registers only when it is strictly below bestScore, so bestScore must
        // already exceed the largest cap (2000) before the first call. Otherwise no candidate can
        // ever win.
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
        // The tier number, 0 to 6, goes into exportBuffer[index], so exportBuffer needs room for
        // at least indices 0 to 3. Only the tiers below 500 carry a nonzero rem.
        int cap, bonus, rem;
        if (value >= 999) { cap = 2000; bonus = 100; rem = 0; exportBuffer[index] = 6; }
        else if (value >= 900) { cap = 2000; bonus = scaleInRange(value, 900, 998, 85, 90); rem = 0; exportBuffer[index] = 5; }
        else if (value >= 700) { cap = 1000; bonus = scaleInRange(value, 700, 899, 80, 84); rem = 0; exportBuffer[index] = 4; }
        else if (value >= 500) { cap = 1000; bonus = scaleInRange(value, 500, 699, 60, 79); rem = 0; exportBuffer[index] = 3; }
        else if (value >= 200) { cap = 750; bonus = scaleInRange(value, 200, 499, 30, 59); rem = spanShare(value, 200, 499); exportBuffer[index] = 2; }
        else if (value >= 100) { cap = 500; bonus = scaleInRange(value, 100, 199, 1, 29); rem = spanShare(value, 100, 199); exportBuffer[index] = 1; }
        else { cap = 250; bonus = 0; rem = spanShare(value, 0, 99); exportBuffer[index] = 0; }
        // score accumulates across the scoring methods, and each call adds its bonus to the
        // running total.
        score += bonus;
        // Every average scored here is offered as a candidate with rank 0. The cap ranges from 250
        // to 2000, and the rem index comes from spanShare.
        trackBest(cap, rem, (byte) 0);
    }

    /** cellRange 平均值评分 —> exportBuffer[0] */
    public final void initCenterPos2() {
        int sum = 0;
        // Reads entries 1 through 36 and skips index 0, so the array needs at least 37 entries.
        // The average truncates toward zero, for example 3599 / 36 = 99.
        for (byte i = 1; i < 37; i++) { sum += cellRange[i]; }
        applyBonus(sum / 36, 0);
    }

    /** bonuses2 平均值评分 —> exportBuffer[1] */
    public final void clearWarFlags() {
        int sum = 0;
        // Same layout as cellRange: entries 1 to 36 are averaged and index 0 is ignored.
        for (byte i = 1; i < 37; i++) { sum += bonuses2[i]; }
        applyBonus(sum / 36, 1);
    }

    /** cellRows 平均值评分 —> exportBuffer[2] */
    public final void clearWarFlagsForOffense() {
        int range, sum = 0, rem;
        // cellRows holds signed bytes, so entries above 127 read as negative and the average can
        // never exceed 127.
        for (byte i = 1; i < 37; i++) { sum += cellRows[i]; }
        int avg = sum / 36;
        // This scale tops out at tier 4 with a flat bonus of 30. For example, an average of 80
        // adds (10 * 5) / 20 + 5 = 7. An average below 50 adds nothing to score.
        if (avg >= 99) { range = 2000; rem = 0; exportBuffer[2] = 4; score += 30; }
        else if (avg >= 90) { range = 1000; rem = 0; exportBuffer[2] = 3; score += scaleInRange(avg, 90, 98, 10, 20); }
        else if (avg >= 70) { range = 1000; rem = 0; exportBuffer[2] = 2; score += scaleInRange(avg, 70, 89, 5, 9); }
        else if (avg >= 50) { range = 667; rem = spanShare(avg, 50, 69); exportBuffer[2] = 1; score += scaleInRange(avg, 50, 69, 1, 4); }
        else { range = 333; rem = spanShare(avg, 0, 49); exportBuffer[2] = 0; }
        // Offered with rank 2. The caps here are 333, 667, 1000 or 2000.
        trackBest(range, rem, (byte) 2);
    }

    /** experience 平均值评分 —> exportBuffer[3] */
    public final void handleKey2() {
        int avg, range, rem;
        int sum = 0;
        // The int sum stays in range only while each entry is below about 59.6 million
        // (Integer.MAX_VALUE / 36).
        for (byte i = 1; i < 37; i++) { sum += experience[i]; }
        avg = sum / 36;
        // Thresholds are in raw experience units. For example, an average of 150000 adds (50000 *
        // 20) / 100000 + 50 = 60. Products stay within int, since the largest is (489999 * 11) in
        // the 500000 tier. An average below 50000 adds nothing.
        if (avg >= 990000) { range = 2000; rem = 0; exportBuffer[3] = 5; score += 100; }
        else if (avg >= 500000) { range = 2000; rem = 0; exportBuffer[3] = 4; score += scaleInRange(avg, 500000, 989999, 80, 90); }
        else if (avg >= 200000) { range = 1000; rem = 0; exportBuffer[3] = 3; score += scaleInRange(avg, 200000, 499999, 70, 79); }
        else if (avg >= 100000) { range = 1000; rem = 0; exportBuffer[3] = 2; score += scaleInRange(avg, 100000, 199999, 50, 69); }
        else if (avg >= 50000) { range = 667; rem = spanShare(avg, 50000, 99999); exportBuffer[3] = 1; score += scaleInRange(avg, 50000, 99999, 1, 49); }
        else { range = 333; rem = spanShare(avg, 0, 49999); exportBuffer[3] = 0; }
        // Offered with rank 3. This uses the same caps as the cellRows scale.
        trackBest(range, rem, (byte) 3);
    }
}
