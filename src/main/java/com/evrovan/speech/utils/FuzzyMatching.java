/*
 * Matches contact names by pinyin under looser pronunciation rules. Each name is stripped to
 * digits, letters and Chinese characters, and every Chinese character is expanded to all its
 * tone-less readings. Each reading is loosened by the replacement rules, and every combination of
 * readings yields a real string and a fuzzy string. The index maps each fuzzy string to the
 * contacts that produce it. A search expands the query the same way and prefers contacts that
 * share an exact reading, then those that share a fuzzy string, then indexed fuzzy strings that
 * contain a query fuzzy string; loads and searches synchronize on the instance.
 */
package com.evrovan.speech.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 模拟标准普通话中的平翘舌和前后鼻音的转换
 * 索引所有的汉字拼音
 * 检索的时候，将查询的拼音转成所有对应的，再放入索引中查询
 */
public class FuzzyMatching {

    private static final String TAG= FuzzyMatching.class.getSimpleName();


    /**
     * Insertion order sets the order in which applyFuzzyRules tries the keys, and later rules see
     * the output of earlier ones.
     */
    private static final Map<String, String> replacements;
    static {
        replacements = new LinkedHashMap<String, String>();
        //替换的优先顺序会影响结果，如zh->z和iong->in，需要确定优先级
        replacements.put("zh", "z");
        replacements.put("sh", "s");
        replacements.put("ch", "c");

        replacements.put("ing", "in");
        replacements.put("iong", "in");
        replacements.put("ang", "an");
        replacements.put("ong", "en");
        replacements.put("eng", "en");

        // These run last, so zh, sh and ch are already reduced before h->f; for example, hang
        // becomes han by ang->an, then fan by h->f.
        replacements.put("l", "n");
        replacements.put("k", "g");
        replacements.put("r", "n");
        replacements.put("h", "f");

    }

    private static final HanyuPinyinOutputFormat pinyinFormat = new HanyuPinyinOutputFormat();
    static {
        pinyinFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);//无声调
    }

    private String applyFuzzyRules(String p){
        if(!TextUtils.isEmpty(p)){
            // Each key replaces only its first occurrence in the current buffer; for example,
            // zhong becomes zong by zh->z, then zen by ong->en.
            StringBuffer buffer = new StringBuffer(p);
            for(String key : replacements.keySet()){
                String value = replacements.get(key);
                int start = buffer.indexOf(key);
                if(start != -1){
                    buffer.replace(start, start + key.length(), value);
                }
            }
            p = buffer.toString();
        }
        return p;
    }

    /*
     * 一个汉字可能有多个读音
     * 以下算法计算多个汉字不同读音的组合
     * 多个规则转换结果全部输出
     */
    private Map<String,String> expandCombinations(List<Map<String,String>> arrayslist) {
        Map<String,String> result = null;

        // The combination count is the product of the reading counts; for example, readings {a, b}
        // followed by {x, y, z} give 6.
        int mul = 1;
        for(Map<String,String> map: arrayslist){
            mul *= map.size();
        }
        String[] listReal = new String[mul];
        String[] listFuzzy = new String[mul];
        int base = 1;
        // Each map fills its column in blocks: div is the product of the sizes of the maps after
        // it, and times is how often its keys cycle. For {a, b}, div is 3 and times is 1, giving
        // a,a,a,b,b,b; for {x, y, z}, div is 1 and times is 2, giving x,y,z,x,y,z; so the rows
        // read ax, ay, az, bx, by, bz.
        for(Map<String,String> arrays : arrayslist){
            base *= arrays.size();
            int size = arrays.size();
            int div = (mul/base);
            int times = mul/(size*div);
            int i =0;
            int k = 0;
            String[] keys = arrays.keySet().toArray(new String[0]);
            // The outer loop only counts; keys are taken by index i from an array in the same
            // order as keySet.
            for(String key : arrays.keySet()) {
                for(int j =0;j < times; j++) {
                    if(i == arrays.size())
                        i = 0;
                    for (int m = 0; m < div; m++) {
                        listReal[k] = (listReal[k]==null ?"":listReal[k]) + keys[i];
                        // The fuzzy string is built alongside from each reading's mapped value, so
                        // row k pairs a real combination with its fuzzy form.
                        listFuzzy[k] = (listFuzzy[k]==null ? "" : listFuzzy[k]) + arrays.get(keys[i]) ;
                        k++;
                    }
                    i++;
                }
            }
        }

        if(listReal.length == 0){
            result = null;
        }else {
            result = new HashMap<>(mul);
            for (int i = 0; i < mul; i++) {
                result.put(listReal[i], listFuzzy[i]);
            }
        }
        return result;
    }

    /**
     * No equals or hashCode is defined, so sets of InnerContact compare by identity, and two
     * entries for the same name stay separate objects.
     */
    static class InnerContact{
        public String mOriginal;
        public String mSymbolsRemoved;
        String mFuzzyPinyin;
        Set<String> mPinyinSet;
        InnerContact(){
            mPinyinSet = new HashSet<>();
        }
    }

    /**
     * Maps each fuzzy string to the contacts whose name produces it; one contact appears under
     * each of its fuzzy strings.
     */
    private Map<String,Set<InnerContact>> contactIndex = new ConcurrentHashMap<>();

    /*
     * 索引联系人
     */
    private boolean indexContact(String contact) {
        // Returns true when at least one fuzzy key was added; an empty or symbol-only name adds
        // nothing and returns false.
        boolean result = false;
        Map<String,InnerContact> contacts = toInnerContacts(contact);
        if(contacts != null ){
            for(String fuzzyPinyin : contacts.keySet()){
                Set<InnerContact> s = contactIndex.get(fuzzyPinyin);
                if(s == null){
                    s = new HashSet<>();
                    s.add(contacts.get(fuzzyPinyin));
                    contactIndex.put(fuzzyPinyin,s);
                }else{
                    s.add(contacts.get(fuzzyPinyin));
                }
                result = true;
            }
        }

        return result;
    }

    /*
     * 模糊拼音为key
     * value为innerContact,同一个人名其去掉特殊字符后和所有模糊拼音组合为一个对象
     */
    private Map<String,InnerContact> toInnerContacts(String contact) {
        Map<String,InnerContact> results = null;
        if(TextUtils.isEmpty(contact))
            return results;

        // The stripped name is lower-cased, so letters match regardless of case.
        String symbolsRemoved = removeSymbols(contact);
        if(TextUtils.isEmpty(symbolsRemoved))
            return results;

        List<Map<String,String>> allPinyins = new ArrayList<> ();
        for (int i= 0 ; i< symbolsRemoved.length(); i++) {
            char c = symbolsRemoved.charAt(i);
            Map<String,String> arrays = new HashMap<> ();
            // The same range of Chinese characters that removeSymbols keeps, both ends included.
            if(c>=0x4e00&&c<=0x9FA5) {
                String[] pinyins = null;
                try {
                    pinyins = PinyinHelper.toHanyuPinyinStringArray(c, pinyinFormat);
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    e.printStackTrace();
                }
                // Fuzzy rules are applied to each reading on its own, before readings are joined;
                // repeated readings collapse into one map key.
                if(pinyins != null && pinyins.length>0) {
                    for(String p : pinyins){
                        if(!TextUtils.isEmpty(p))
                            arrays.put(p,applyFuzzyRules(p));
                    }
                    // A character with no readings adds no entry, so it does not multiply the
                    // combinations.
                    if(arrays.size()>0){
                        allPinyins.add(arrays);
                    }

                }
            }else{
                // Digits and letters stand for themselves and get no fuzzy rules.
                arrays.put(""+c,""+c);
                allPinyins.add(arrays);
            }
        }

        Map<String,String> pinyinGroups = expandCombinations(allPinyins);
        results = new HashMap<>();
        if(pinyinGroups != null && pinyinGroups.size()>0){
            for(String realPinyin : pinyinGroups.keySet()){
                String fuzzyPinyin = pinyinGroups.get(realPinyin);
                // Real combinations that loosen to the same fuzzy string share one InnerContact,
                // which collects all of them in mPinyinSet.
                if(results.containsKey(fuzzyPinyin)){
                    results.get(fuzzyPinyin).mPinyinSet.add(realPinyin);
                }else {
                    InnerContact obj = new InnerContact();
                    obj.mOriginal = contact;
                    obj.mFuzzyPinyin = fuzzyPinyin;
                    obj.mSymbolsRemoved = symbolsRemoved;
                    obj.mPinyinSet.add(realPinyin);
                    results.put(fuzzyPinyin,obj);
                }
            }
        }
        return results;
    }
    /*
     * 将特殊字符去掉，获取纯数字，字母和中文
     */
    public static String removeSymbols(String str){
        // Keeps ASCII digits and letters and the range U+4E00 to U+9FA5, then lower-cases; null or
        // empty input is returned unchanged.
        if(!TextUtils.isEmpty(str)){
            return str.replaceAll("[^0-9a-zA-Z\\u4E00-\\u9FA5]", "").toLowerCase();
        }
        return str;
    }


    /*
     * 接口回调
     */
    public interface ResultListener {
        void onSuccess();
        void onError();
    }
    /*
     * 根据传入名字添加到通讯录中
     */
    public void loadContacts(final List<String> contacts,final ResultListener rListener){
        // Indexing runs on a new thread and this method returns at once; the listener's onSuccess
        // is called on that thread after the lock is released.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This is the same monitor as loadContactsSync and searchContact, so a search
                // waits for a load in progress instead of seeing a half-cleared index.
                synchronized (FuzzyMatching.this) {
                    contactIndex.clear();

                    for(String contact : contacts){
                        indexContact(contact);
                    }
                }

                if(rListener!=null)
                    rListener.onSuccess();
            }
        }).start();
    }


    /**
     * Replaces the whole index on the calling thread. Loads and searches take turns on this object.
     */
    public synchronized void loadContactsSync(List<String> contacts){
        contactIndex.clear();
        for(String contact : contacts){
            indexContact(contact);
        }
    }
    /*
     * 模糊查找,找到最佳结果就返回，否则返回部分匹配结果
     */
    public synchronized Set<String> searchContact(String contact){
        // An empty or symbol-only query gives null here and therefore an empty result.
        Map<String,InnerContact> compares = toInnerContacts(contact);

        Set<String> result = new HashSet<>();
        if (compares == null) {
            return result;
        }
        Set<InnerContact> allMatches = new HashSet<>();
        Set<InnerContact> bestMatches = new HashSet<>();

        for(String compareFuzzyPinyin : compares.keySet()) {
            InnerContact compare = compares.get(compareFuzzyPinyin);
            if (contactIndex.containsKey(compareFuzzyPinyin)) {
                Set<InnerContact> matched = contactIndex.get(compareFuzzyPinyin);

                for (InnerContact match : matched) {
                    allMatches.add(match);
                    // A best match must share an exact reading, not only the fuzzy one: a query
                    // read zhangsan and a contact read zangsan share the fuzzy key zansan, but
                    // only a contact also read zhangsan counts as best.
                    for (String pinyin: compare.mPinyinSet) {
                        if (match.mPinyinSet.contains(pinyin)) {

                            bestMatches.add(match);
                        }
                    }
                }

                // Both match sets accumulate across all query keys handled so far; once there is a
                // best match, the result holds the best matches alone.
                if(bestMatches.size() > 0){
                    //最佳匹配
                    result.clear();
                    for(InnerContact bestMatch : bestMatches){
                        result.add(bestMatch.mOriginal);
                    }
                }else {
                    // 模糊匹配结果
                    for(InnerContact match : allMatches){
                        result.add(match.mOriginal);
                    }
                }
            }
        }

        //如果上面的结果都没有，更宽泛的匹配上面的结果都没有找到，部分名字一样
        if(result.size() == 0){
            for(String compareFuzzyPinyin : compares.keySet()){
                for(String fuzzyPinyin : contactIndex.keySet()){
                    if(fuzzyPinyin.contains(compareFuzzyPinyin)){
                        for(InnerContact c : contactIndex.get(fuzzyPinyin)){
                            result.add(c.mOriginal);
                        }
                    }
                }
            }
        }

        return result;
    }

}
