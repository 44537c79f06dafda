/*
 * Static helpers that compile a regex against a string and either test it, log or collect its
 * capture groups, or pick one group. The tests cover the whole string, any substring, or a prefix.
 * Each method compiles the pattern on every call, so an invalid regex throws
 * PatternSyntaxException from that call. setStaticItemsList, getMatchItemByNum and
 * clearMatchItemsList share one static list under the class lock. The setter fills it with the
 * capture groups of every match, the getter reads one entry by 1-based position, and clear empties
 * it. The getter returns the text "null" while the list is unset or empty.
 */
package tools.regex;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegexUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(RegexUtil.class);

    // 存放正则表达式匹配的项目内容
    private static List<String> matchItemsList = null;

    /**
     * SLF4J fills each {} with the next argument in order: the match number here, and the match
     * number, group index and group value in the next template.
     */
    private static final String UNIQUE_STRING_MARKER = "第 {} 个匹配项。";
    private static final String THREE_STRING_MARKER = "第 {} 个匹配项的第 {} 个值 = {}";

    /**
     * No instances: every member is static.
     */
    private RegexUtil() {
    }

    /**
     * 全字段匹配
     *
     * @param content 要匹配的内容
     * @param regex   正则表达式
     * @return 如果匹配，返回true；否则返回false
     */
    public static boolean matches(String content, String regex) {

        // 1. 编译正则表达式成为模式(pattern)
        Pattern pattern = Pattern.compile(regex);

        // 2. 利用pattern对请求字符串进行匹配，得到结果
        Matcher matcher = pattern.matcher(content);

        // 3. 输出结果
        return matcher.matches();
    }

    /**
     * 部分字段匹配
     *
     * @param content 要匹配的内容
     * @param regex   正则表达式
     * @return 如果包含，返回true；否则返回false
     */
    public static boolean match(String content, String regex) {

        // 1. 编译正则表达式成为模式(pattern)
        Pattern pattern = Pattern.compile(regex);

        // 2. 利用pattern对请求字符串进行匹配，得到结果
        Matcher matcher = pattern.matcher(content);

        // 3. 输出结果
        return matcher.find();
    }

    /**
     * 全字段匹配
     *
     * @param content 要匹配的内容
     * @param regex   正则表达式
     * @return 如果匹配，返回true；否则返回false
     */
    public static boolean matchOrNot(String content, String regex) {

        // Compiles and matches the whole content in one step, giving the same result as
        // matches(content, regex).
        return Pattern.matches(regex, content);
    }


    /**
     * 部分字段匹配，从内容的开始位置匹配
     * 正则表达式必须从第一个字符开始连续匹配，包含多行时，仅与第一行匹配。
     *
     * @param content 要匹配的内容
     * @param regex   正则表达式
     * @return 如果包含，返回true；否则返回false
     */
    public static boolean matchStartPart(String content, String regex) {

        // 1. 编译正则表达式成为模式(pattern)
        Pattern pattern = Pattern.compile(regex);

        // 2. 利用pattern对请求字符串进行匹配，得到结果
        Matcher matcher = pattern.matcher(content);

        // 3. 输出结果
        return matcher.lookingAt();
    }

    /**
     * 在CharSequence（content）中查找正则表达式的匹配。
     * 此方法从匹配器的区域开始（如果有），或者如果先前的调用成功（并且自从先前调用以来匹配器未被重置），则从上一次匹配后的第一个字符开始。
     * 如果该方法先前被调用并且该调用返回true，并且自调用以来匹配器尚未重置，则不会返回任何结果。
     *
     * @param content 要匹配的内容
     * @param regex   正则表达式
     */
    public static void matchMultipleGroups(String content, String regex) {

        // 1. 编译正则表达式成为模式(pattern)
        Pattern pattern = Pattern.compile(regex);

        // 2. 利用pattern对请求字符串进行匹配，得到结果
        Matcher matcher = pattern.matcher(content);

        // 3. 输出结果
        while (matcher.find()) {
            // First pass: each find resumes after the previous match, so only non-overlapping
            // matches are logged; \\d+ on "a12b3" logs 12 and 3.
            LOGGER.info("{}", matcher.group() + " ");
        }
        // Empty log line separating the two passes.
        LOGGER.info("");

        // find(i) 会重置匹配器，并从索引 i 处重新查找
        for (int i = 0; matcher.find(i); i++) {
            // Second pass: find(i) resets and searches from index i, so overlapping tails repeat;
            // \\d+ on "a12b3" logs 12, 12, 2, 3, 3 for i = 0 to 4 and stops when find(5) fails.
            LOGGER.info("{}", matcher.group() + " ");
        }
        LOGGER.info("");
    }

    /**
     * 在CharSequence（content）中查找正则表达式的匹配，并返回所有能够匹配的结果
     *
     * @param content 要匹配的内容
     * @param regex   正则表达式
     */
    public static List<String> getMultipleMatchItems(String content, String regex) {

        // 1. 编译正则表达式成为模式(pattern)
        Pattern pattern = Pattern.compile(regex);

        // 2. 利用pattern对请求字符串进行匹配，得到结果
        Matcher matcher = pattern.matcher(content);

        // 3. 输出结果
        List<String> contentList = new ArrayList<>();

        int i = 0;
        int j = 0;
        while (matcher.find()) {
            // i numbers matches from 1 for the log; groups start at 1, so group 0, the whole
            // match, is never added.
            LOGGER.info(UNIQUE_STRING_MARKER, ++i);
            for (j = 1; j <= matcher.groupCount(); j++) {
                LOGGER.info(THREE_STRING_MARKER, i, j, matcher.group(j));
                // Groups of all matches go into one flat list: (\\w)=(\\d) on "a=1 b=2" gives [a,
                // 1, b, 2]; a group that took no part in a match adds null.
                contentList.add(matcher.group(j));
            }
        }

        return contentList;
    }

    /**
     * 如果正则表达式匹配内容，并按照分组的方式进行内容输出，指定的输出某一组的值
     * 此方法从匹配器的区域开始（如果有），或者如果先前的调用成功（并且自从先前调用以来匹配器未被重置），则从上一次匹配后的第一个字符开始。
     * 如果该方法先前被调用并且该调用返回true，并且自调用以来匹配器尚未重置，则不会返回任何结果。
     *
     * @param content 要匹配的内容
     * @param regex   正则表达式
     * @param itemNum 指定输出的内容，是itemNum（0 <= itemNum）
     * @return 指定分组的值；无匹配或分组不存在时返回"null"
     */
    public static String getMatchItemByRegex(String content, String regex, int itemNum) {

        // 1. 编译正则表达式成为模式(pattern)
        Pattern pattern = Pattern.compile(regex);

        // 2. 利用pattern对请求字符串进行匹配，得到结果
        Matcher matcher = pattern.matcher(content);

        // 3. 输出结果
        return getMatchItemByMatcher(content, matcher, itemNum);
    }

    /**
     * 在getMatchItemByRegex基础上封装的方法
     *
     * @param content 要匹配的内容
     * @param matcher 匹配器
     * @param itemNum 指定输出的内容，是itemNum（0 <= itemNum）
     * @return 指定分组的值；无匹配或分组不存在时返回"null"
     */
    protected static String getMatchItemByMatcher(String content, Matcher matcher, int itemNum) {

        StringBuilder stringBuilder = new StringBuilder();

        // Only the first match is used, and itemNum 0 selects the whole match.
        if (matcher.find()) {
            // A negative itemNum passes this test, and group then throws
            // IndexOutOfBoundsException.
            if (itemNum <= matcher.groupCount()) {
                // Appending a null group yields the text "null", the same value as the failure
                // returns.
                stringBuilder.append(matcher.group(itemNum));
                return stringBuilder.toString();
            } else {
                LOGGER.warn("传入的itemNum '{}'，大于 matcher.groupCount() = {}", itemNum, matcher.groupCount());

                // The literal four-letter text "null", not a null reference.
                return "null";
            }
        } else {
            LOGGER.warn("正则表达式 '{}'，无匹配。[原文]: {}", matcher.pattern().pattern(), content);
            return "null";
        }

    }

    /**
     * 从setStaticItemsList得到的List(正则表达式对某段内容的匹配)中得到第num项数据。
     *
     * @param itemNum
     * @return 第itemNum项数据；列表为空时返回"null"
     */
    public static synchronized String getMatchItemByNum(int itemNum) {

        if (null != matchItemsList && !matchItemsList.isEmpty()) {
            // itemNum is 1-based: 1 reads the first stored group.
            return matchItemsList.get(itemNum - 1);
        }
        return "null";
    }

    /**
     * 正则表达式对content进行检索，满足条件，将其保存到静态类的List<String> matchItemsList对象中，方便重复提取。
     *
     * @param content
     * @param regex
     */
    public static synchronized void setStaticItemsList(String content, String regex) {

        // 1. 编译正则表达式成为模式(pattern)
        Pattern pattern = Pattern.compile(regex);

        // 2. 利用pattern对请求字符串进行匹配，得到结果
        Matcher matcher = pattern.matcher(content);

        // 3. 输出结果
        if (null != matchItemsList) {
            matchItemsList.clear();
        }

        // Each call starts a fresh list, so groups from an earlier content never mix with the new
        // ones.
        matchItemsList = new ArrayList<>();

        int j = 0;

        while (matcher.find()) {
            for (j = 1; j <= matcher.groupCount(); j++) {
                // Stores every capture group of every match in order, as getMultipleMatchItems
                // does, but without logging.
                matchItemsList.add(matcher.group(j));
            }
        }

    }

    public static synchronized void clearMatchItemsList() {
        // Empties the list but leaves it non-null, so getMatchItemByNum then returns "null" just
        // as before the first set.
        if (null != matchItemsList) {
            matchItemsList.clear();
        }
    }

}
