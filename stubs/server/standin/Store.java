// Stand-in for the app's server: the in-memory store and the rules of every command, written from the app's calls.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Seed file (optional, path given at start; {@link #seed} applies one line). One command per line,
 * words separated by blanks, the last argument takes the rest of the line; blank lines and # comments are skipped:
 * <pre>
 *   account &lt;name&gt; &lt;password&gt; [nickname]   create an account as regist does
 *   permission &lt;account&gt; &lt;n&gt;               10 or 5 = administrator
 *   superior &lt;account&gt; &lt;superiorAccount&gt;   the account becomes a sub-user of superiorAccount
 *   sysmsg &lt;account&gt; &lt;text&gt;                system message, delivered once by checkreply
 *   adviseans &lt;account&gt; &lt;text&gt;             answer to the account's latest feedback
 *   version &lt;text&gt;                         latest version text ([version=?], handshake [version=])
 *   city &lt;name&gt;                            city handed out by the [city=?] handshake (default 北京)
 *   lock &lt;account&gt;                         lock the account
 * </pre>
 * Rules:
 * lock: an account is locked if a lock line names it, or for 3 hours after it complains with complainnum 0 (state 4 for addque/addans/complain/getans).
 * votes: an account may vote twice on a question, as the app allows.
 * points: an answer gives its writer 2 points, a vote 1; level = 1 + points / 50; complainnum starts at 3, each complain uses one.
 * relation: the superior comes from the seed; the sub-users are the accounts whose superior is the user.
 * getfatepeople: relatevalue(X,Y) = 2 x questions both took part in (asked, answered or voted) + 1 if same non-empty city; tab 0 = X's matches (value > 0, best first, 20), tab 1 = accounts whose best match is X.
 * getaccountlist: rank 1 by points, 2 by level then points, 3 by number of sub-users; best 20.
 * public lists: questions with allowreply 0 or 1, newest first, 20 a page; selhotque by questate; sellocalque: location and city contain one another; selchunjieque: text mentions 春节/过年/新年/拜年.
 * checkreply: one kind per poll (new replies to my questions, else system messages, else comments on questions I answered), each event sent once.
 */
public class Store {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final Pattern PARAM = Pattern.compile("\\[([a-z]+)=(.*?)\\](?=\\[[a-z]+=|$)", Pattern.DOTALL);
    static final String OK = "<cd.state>0</cd.state>";
    static final int PAGE = 20, ANS_PAGE = 30;

    static class Account {
        String name, pswd, nick, signature = "", location = "", portrait = "", superior;
        int gender = 1, points, permission, complainnum = 3;
        long lockedUntil;
    }

    static class Question {
        int idx, voteType, state, allow = 1;
        int[] votes = new int[4];
        String owner, content, photo, location, time;
    }

    static class Answer {
        int idx, queIdx, state;
        String owner, content, location, time;
    }

    record Msg(String from, String to, String content, String time) {}

    record SysMsg(int id, String text, String time) {}

    static class Advise {
        String userId, text, answer = "", time;
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final TreeMap<Integer, Question> questions = new TreeMap<>();
    final TreeMap<Integer, Answer> answers = new TreeMap<>();
    final List<Msg> messages = new ArrayList<>();
    final List<Advise> advises = new ArrayList<>();
    final Map<String, String> idToAccount = new HashMap<>();
    final Map<String, Integer> votesCast = new HashMap<>();
    final Map<String, LinkedHashSet<Integer>> answered = new HashMap<>();
    final Map<String, Map<Integer, Integer>> newReply = new HashMap<>(), ansReply = new HashMap<>();
    final Map<String, List<SysMsg>> sysMsgs = new HashMap<>();
    String version, city;
    int nextQue, nextAns, nextSys;
    long nextUserId;

    public Store() {
        reset();
    }

    public synchronized void reset() {
        for (Map<?, ?> m : List.of(accounts, questions, answers, idToAccount, votesCast, answered, newReply, ansReply, sysMsgs)) m.clear();
        messages.clear();
        advises.clear();
        version = "";
        city = "北京";
        nextQue = nextAns = nextSys = 1;
        nextUserId = 1000000001L;
    }

    public void load(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) seed(line);
    }

    public synchronized void seed(String line) {
        String l = line.trim();
        if (l.isEmpty() || l.startsWith("#")) return;
        String[] w = l.split("\\s+", 3);
        String rest = l.substring(w[0].length()).trim();
        if (w[0].equals("version")) version = rest;
        else if (w[0].equals("city")) city = rest;
        else if (w[0].equals("account") && w.length > 2) {
            String[] a = rest.split("\\s+", 3);
            newAccount(a[0], a[1], a.length > 2 ? a[2] : null);
        } else {
            Account a = w.length > 1 ? accounts.get(w[1]) : null;
            String arg = w.length > 2 ? w[2] : "";
            if (a == null) throw new IllegalArgumentException("seed: unknown account: " + line);
            switch (w[0]) {
                case "permission" -> a.permission = Integer.parseInt(arg);
                case "superior" -> {
                    if (!accounts.containsKey(arg)) throw new IllegalArgumentException("seed: unknown account: " + line);
                    a.superior = arg;
                }
                case "sysmsg" -> sysMsgs.computeIfAbsent(a.name, k -> new ArrayList<>()).add(new SysMsg(nextSys++, arg.replace('~', '-'), now()));
                case "adviseans" -> latestAdvise(a.name).orElseThrow(() -> new IllegalArgumentException("seed: no feedback: " + line)).answer = arg;
                case "lock" -> a.lockedUntil = Long.MAX_VALUE;
                default -> throw new IllegalArgumentException("seed: unknown line: " + line);
            }
        }
    }

    /** The user id the [city=?] handshake hands out: a new one for the unregistered id, else the same. */
    public synchronized String userIdFor(String current) {
        return current.matches("\\d{10}") && !current.equals("0000000000") ? current : String.valueOf(nextUserId++);
    }

    /** Answers one command text sent with the packet's user id. */
    public synchronized String handle(String userId, String text) {
        if (text.contains("[action=")) return action(userId, params(text));
        if (text.startsWith("[city=?]")) return "[city=" + city + "]" + (version.isEmpty() ? "" : "[version=" + version + "]");
        if (text.startsWith("[version=?]")) return version.isEmpty() ? "no update" : version;
        if (text.startsWith("反馈")) {
            Advise a = new Advise();
            a.userId = userId;
            a.text = text.substring(2).trim();
            a.time = now();
            advises.add(a);
            return OK;
        }
        return search(text);
    }

    static Map<String, String> params(String text) {
        Map<String, String> p = new HashMap<>();
        Matcher m = PARAM.matcher(text);
        while (m.find()) p.putIfAbsent(m.group(1), m.group(2));
        return p;
    }

    String action(String uid, Map<String, String> p) {
        String act = p.getOrDefault("action", "");
        Account me = accounts.get(p.getOrDefault("accountname", ""));
        boolean authed = me != null && me.pswd.equals(p.get("accountpswd"));
        switch (act) {
            case "regist": {
                String n = p.getOrDefault("accountname", ""), pw = p.getOrDefault("accountpswd", "");
                if (n.isEmpty() || pw.isEmpty()) return st(2);
                if (me != null) return st(1);
                idToAccount.put(uid, n);
                return profile(newAccount(n, pw, null));
            }
            case "login":
                if (!authed) return st(2);
                idToAccount.put(uid, me.name);
                return profile(me);
            case "selall":
                return me == null ? st(2) : profile(me);
            case "getaccount": {
                Account o = accounts.get(p.getOrDefault("accountnameto", ""));
                return o == null ? st(2) : OK + tags(o, "nickname gender allpoint accountlevel signature subusernum location portrait");
            }
            case "selmyque": {
                if (me == null) return OK;
                if (p.containsKey("accountpswd") && !authed) return st(2);
                return list(questions.descendingMap().values().stream()
                        .filter(q -> q.owner.equals(me.name) && (q.allow >= 0 || authed && q.allow == -2)), true);
            }
            case "selrandque": {
                int last = num(p.get("lastqueid"), Integer.MAX_VALUE);
                return list(visible().filter(q -> q.idx < last).limit(PAGE), false);
            }
            case "sellocalque": {
                String c = p.getOrDefault("location", "").trim();
                return list(visible().filter(q -> {
                    String l = place(q.location);
                    return !c.isEmpty() && !l.isEmpty() && (l.contains(c) || c.contains(l));
                }).limit(PAGE), false);
            }
            case "selhotque":
                return list(visible().sorted((x, y) -> y.state - x.state).limit(PAGE), false);
            case "selchunjieque":
                return list(visible().filter(q -> Stream.of("春节", "过年", "新年", "拜年").anyMatch(q.content::contains)).limit(PAGE), false);
            case "getans":
                return me != null && locked(me) ? st(4) : answers(p);
            case "getaccountlist": {
                int r = num(p.get("accountrank"), 1);
                Comparator<Account> c = r == 3 ? Comparator.comparingInt((Account a) -> -subs(a).size())
                        : r == 2 ? Comparator.comparingInt((Account a) -> -level(a)).thenComparingInt(a -> -a.points)
                        : Comparator.comparingInt((Account a) -> -a.points);
                return OK + accounts.values().stream().sorted(c).limit(PAGE)
                        .map(a -> "<account>" + tags(a, "accountname gender nickname allpoint accountlevel portrait subusernum") + "</account>")
                        .collect(Collectors.joining());
            }
            case "getmsgsession": {
                Set<String> pair = new HashSet<>();
                for (String s : (p.getOrDefault("accountpair", "") + "|" + p.getOrDefault("accountname", "")).split("\\|"))
                    if (!s.isEmpty()) pair.add(idToAccount.getOrDefault(s, s));
                return OK + messages.stream().filter(m -> pair.size() == 1 ? pair.contains(m.from) || pair.contains(m.to)
                        : pair.contains(m.from) && pair.contains(m.to)).map(this::msgUnit).collect(Collectors.joining());
            }
            case "getfatepeople": {
                Account x = accounts.get(p.containsKey("accountname") ? p.get("accountname") : p.getOrDefault("accountnameto", ""));
                if (x == null || !x.pswd.equals(p.get("accountpswd"))) return st(2);
                Stream<Account> s = p.containsKey("accountname")
                        ? accounts.values().stream().filter(y -> y != x && relate(x, y) > 0).sorted(Comparator.comparingInt(y -> -relate(x, y))).limit(PAGE)
                        : accounts.values().stream().filter(y -> y != x && best(y) == x);
                return OK + s.map(y -> "<account>" + tags(y, "accountname gender nickname allpoint accountlevel portrait subusernum")
                        + tag("relatevalue", relate(x, y)) + "</account>").collect(Collectors.joining());
            }
            case "checkadvise":
                return me == null ? st(3) : latestAdvise(me.name).map(a -> OK + tag("advisemsg", a.text) + tag("adviseans", a.answer)
                        + tag("advisetime", a.time)).orElse(st(3));
        }
        if (!authed) return st(2);
        switch (act) {
            case "update": {
                String n = p.getOrDefault("nickname", "");
                if (!n.isEmpty() && accounts.values().stream().anyMatch(o -> o != me && o.nick.equals(n))) return st(1);
                if (!n.isEmpty()) me.nick = n;
                me.gender = num(p.get("gender"), me.gender);
                me.portrait = p.getOrDefault("portrait", me.portrait);
                me.signature = p.getOrDefault("signature", me.signature);
                me.location = p.getOrDefault("location", me.location);
                return profile(me);
            }
            case "selmyansque": {
                List<Integer> l = new ArrayList<>(answered(me.name));
                Collections.reverse(l);
                return list(l.stream().map(questions::get).filter(q -> q.allow >= 0), false);
            }
            case "selcomplainque":
                if (me.permission != 10 && me.permission != 5) return st(2);
                return list(questions.descendingMap().values().stream().filter(q -> q.allow == -2), false);
            case "adminreplystate": {
                Question q = questions.get(num(p.get("queidx"), -1));
                int v = num(p.get("allowreply"), 1);
                if (me.permission != 10 && me.permission != 5) return st(2);
                if (q == null || v < -1 || v > 1) return st(3);
                q.allow = v;
                return OK;
            }
            case "replystate": {
                Question q = questions.get(num(p.get("queidx"), -1));
                int v = num(p.get("allowreply"), 9);
                if (q == null || !q.owner.equals(me.name) || q.allow == -1 || v < -1 || v > 1 || q.allow == -2 && v != -1) return st(3);
                q.allow = v;
                return OK;
            }
            case "complain":
                return complain(me, p);
            case "addque": {
                String text = p.getOrDefault("quecontent", "");
                if (locked(me)) return st(4);
                if (text.isBlank()) return st(3);
                Question q = new Question();
                q.idx = nextQue++;
                q.owner = me.name;
                q.content = text;
                q.voteType = Math.max(0, Math.min(3, num(p.get("votetype"), 0)));
                q.photo = p.getOrDefault("photoname", "");
                q.location = p.getOrDefault("location", "");
                q.time = now();
                questions.put(q.idx, q);
                return OK;
            }
            case "addans":
                return locked(me) ? st(4) : addAnswer(me, p);
            case "relation": {
                Account sup = accounts.get(me.superior);
                String f = "accountname gender allpoint accountlevel subusernum";
                // relation units carry gender 0 for female, as RelationActivity reads them
                return OK + ((sup == null ? "" : "<superior>" + tags(sup, f) + "</superior>")
                        + subs(me).stream().map(a -> "<subuser>" + tags(a, f) + "</subuser>").collect(Collectors.joining()))
                        .replace("<gender>2</gender>", "<gender>0</gender>");
            }
            case "checkreply": {
                Map<Integer, Integer> m = newReply.remove(me.name);
                if (m != null) return OK + "<newreply>" + replies(m) + "</newreply>";
                List<SysMsg> s = sysMsgs.remove(me.name);
                if (s != null) return OK + "<sysmsg>" + s.stream().map(x -> "<cd>" + x.id() + "~" + x.text() + "~" + x.time() + "</cd>")
                        .collect(Collectors.joining()) + "</sysmsg>";
                m = ansReply.remove(me.name);
                return m == null ? OK : OK + "<ansreply>" + replies(m) + "</ansreply>";
            }
            case "addmessage": {
                Account to = accounts.get(p.getOrDefault("accountnameto", ""));
                if (to == null) return st(3);
                messages.add(new Msg(me.name, to.name, p.getOrDefault("permsg", ""), now()));
                return OK;
            }
            case "getmsglist": {
                List<Msg> l = new ArrayList<>(messages);
                Collections.reverse(l);
                return OK + l.stream().filter(m -> m.from.equals(me.name) || m.to.equals(me.name)).map(this::msgUnit).collect(Collectors.joining());
            }
        }
        return st(9);
    }

    String answers(Map<String, String> p) {
        Question q = questions.get(num(p.get("queidx"), -1));
        if (q == null || q.allow == -1) return st(3);
        int last = num(p.get("lastansid"), Integer.MAX_VALUE);
        return OK + tag("ansnum", q.state) + tag("votestat", voteStat(q)) + answers.descendingMap().values().stream()
                .filter(a -> a.queIdx == q.idx && a.state >= 0 && a.idx < last).limit(ANS_PAGE).map(a -> "<answer>"
                        + tag("queidx", a.queIdx) + tag("ansaccountname", a.owner) + tag("ansidx", a.idx) + tag("gainpoint", 0)
                        + tag("ansstate", a.state) + tag("photoname", "") + tag("location", a.location) + tag("anstime", a.time)
                        + tag("anscontent", a.content) + tags(accounts.get(a.owner), "nickname gender level portrait") + "</answer>")
                .collect(Collectors.joining());
    }

    String addAnswer(Account me, Map<String, String> p) {
        Question q = questions.get(num(p.get("queidx"), -1));
        if (q == null || q.allow != 1) return st(3);
        String vote = p.get("votevalue"), text = p.getOrDefault("answer", "");
        if (vote != null) {
            // the app lets an account vote twice on a question
            if (q.voteType == 0 || !vote.matches("\\d+") || votesCast.getOrDefault(me.name + "#" + q.idx, 0) >= 2) return st(3);
            int chosen = 0;
            for (int i = 0; i < Math.min(vote.length(), q.voteType == 1 ? 3 : 4); i++)
                if (vote.charAt(vote.length() - 1 - i) != '0') chosen |= 1 << i;
            if (chosen == 0 || q.voteType < 3 && Integer.bitCount(chosen) > 1) return st(3);
            for (int i = 0; i < 4; i++) if ((chosen & 1 << i) != 0) q.votes[i]++;
            votesCast.merge(me.name + "#" + q.idx, 1, Integer::sum);
            me.points += 1;
        } else {
            if (text.isBlank()) return st(3);
            int colon = text.indexOf(':');
            if (p.containsKey("nickname") && text.startsWith("回复@") && colon > 3) text = "回复@" + p.get("nickname") + text.substring(colon);
            answers.values().stream().filter(o -> o.queIdx == q.idx && o.state >= 0).map(o -> o.owner).distinct()
                    .filter(o -> !o.equals(me.name) && !o.equals(q.owner))
                    .forEach(o -> ansReply.computeIfAbsent(o, k -> new LinkedHashMap<>()).merge(q.idx, 1, Integer::sum));
            Answer a = new Answer();
            a.idx = nextAns++;
            a.queIdx = q.idx;
            a.owner = me.name;
            a.content = text;
            a.location = p.getOrDefault("location", "");
            a.time = now();
            answers.put(a.idx, a);
            me.points += 2;
        }
        q.state++;
        answered(me.name).remove(q.idx);
        answered(me.name).add(q.idx);
        if (!q.owner.equals(me.name)) newReply.computeIfAbsent(q.owner, k -> new LinkedHashMap<>()).merge(q.idx, 1, Integer::sum);
        return OK;
    }

    String complain(Account me, Map<String, String> p) {
        if (locked(me)) return st(4);
        if (me.complainnum < 1) {
            me.lockedUntil = System.currentTimeMillis() + 3 * 3600_000L;
            return st(4);
        }
        if (p.containsKey("ansid")) {
            Answer a = answers.get(num(p.get("ansid"), -1));
            if (a == null || a.state < 0) return st(3);
            a.state = -1;
        } else {
            Question q = questions.get(num(p.get("queidx"), -1));
            if (q == null || q.allow < 0) return st(3);
            q.allow = -2;
        }
        me.complainnum--;
        return OK;
    }

    String search(String text) {
        String[] words = text.trim().toLowerCase().split("\\s+");
        StringBuilder b = new StringBuilder();
        int n = 0;
        for (Question q : visible().collect(Collectors.toList())) {
            List<Answer> as = answers.values().stream().filter(a -> a.queIdx == q.idx && a.state >= 0).collect(Collectors.toList());
            String all = (q.content + "\n" + as.stream().map(a -> a.content).collect(Collectors.joining("\n"))).toLowerCase();
            if (text.isBlank() || !Arrays.stream(words).allMatch(all::contains)) continue;
            b.append("<b>问：").append(html(q.content)).append("</b>（").append(q.state).append("个回答，").append(q.time).append("）</br>");
            as.stream().limit(3).forEach(a -> b.append("答：").append(html(a.content)).append("</br>"));
            b.append("</br>");
            if (++n == 10) break;
        }
        return n == 0 ? "没有找到与“" + html(text.trim()) + "”相关的求助。" : "找到" + n + "条相关求助：</br></br>" + b;
    }

    Account newAccount(String name, String pswd, String nick) {
        if (accounts.containsKey(name)) throw new IllegalArgumentException("account exists: " + name);
        Account a = new Account();
        a.name = name;
        a.pswd = pswd;
        String base = nick != null ? nick : name.contains("@") ? name.substring(0, name.indexOf('@')) : name;
        a.nick = base;
        for (int i = 2; accounts.values().stream().anyMatch(o -> o.nick.equals(a.nick)); i++) a.nick = base + i;
        accounts.put(name, a);
        return a;
    }

    Optional<Advise> latestAdvise(String account) {
        for (int i = advises.size() - 1; i >= 0; i--)
            if (account.equals(idToAccount.get(advises.get(i).userId))) return Optional.of(advises.get(i));
        return Optional.empty();
    }

    Stream<Question> visible() {
        return questions.descendingMap().values().stream().filter(q -> q.allow >= 0);
    }

    String list(Stream<Question> s, boolean own) {
        return OK + s.map(q -> "<question>" + tag("queidx", q.idx) + tag("accountname", q.owner) + tag("quecontent", q.content)
                + tag("quetype", 0) + tag("rewardpoint", 0) + tag("photoname", q.photo) + tag("votetype", q.voteType)
                + tag("votestat", voteStat(q)) + tag("questate", q.state) + tag("location", q.location) + tag("quetime", q.time)
                + (own ? tag("allowreply", q.allow) : tags(accounts.get(q.owner), "nickname gender level portrait")) + "</question>")
                .collect(Collectors.joining());
    }

    String profile(Account a) {
        return OK + tags(a, "nickname gender signature location portrait allpoint accountlevel subusernum permission complainnum");
    }

    String tags(Account a, String fields) {
        StringBuilder b = new StringBuilder();
        for (String f : fields.split(" ")) {
            b.append(tag(f, switch (f) {
                case "accountname" -> a.name;
                case "nickname" -> a.nick;
                case "gender" -> a.gender;
                case "signature" -> a.signature;
                case "location" -> a.location;
                case "portrait" -> a.portrait;
                case "allpoint" -> a.points;
                case "accountlevel", "level" -> level(a);
                case "subusernum" -> subs(a).size();
                case "permission" -> a.permission;
                default -> a.complainnum;
            }));
        }
        return b.toString();
    }

    String msgUnit(Msg m) {
        return "<msgsession>" + tag("content", m.content) + tag("messagetime", m.time) + tag("accountnameto", m.to)
                + tag("accountnamefrom", m.from) + "</msgsession>";
    }

    static String replies(Map<Integer, Integer> m) {
        return m.entrySet().stream().map(e -> e.getKey() + "@" + e.getValue() + "|").collect(Collectors.joining());
    }

    LinkedHashSet<Integer> answered(String account) {
        return answered.computeIfAbsent(account, k -> new LinkedHashSet<>());
    }

    List<Account> subs(Account a) {
        return accounts.values().stream().filter(o -> a.name.equals(o.superior)).collect(Collectors.toList());
    }

    int relate(Account x, Account y) {
        Set<Integer> s = taken(x);
        s.retainAll(taken(y));
        return 2 * s.size() + (!x.location.isEmpty() && x.location.equals(y.location) ? 1 : 0);
    }

    Set<Integer> taken(Account a) {
        Set<Integer> s = new HashSet<>(answered(a.name));
        questions.values().stream().filter(q -> q.owner.equals(a.name)).forEach(q -> s.add(q.idx));
        return s;
    }

    Account best(Account y) {
        Account b = null;
        int bv = 0;
        for (Account x : accounts.values()) {
            int v = x == y ? 0 : relate(y, x);
            if (v > bv) {
                b = x;
                bv = v;
            }
        }
        return b;
    }

    static int level(Account a) {
        return 1 + a.points / 50;
    }

    static boolean locked(Account a) {
        return System.currentTimeMillis() < a.lockedUntil;
    }

    static String voteStat(Question q) {
        return q.votes[0] + "|" + q.votes[1] + "|" + q.votes[2] + "|" + q.votes[3];
    }

    static String place(String location) {
        int i = location.indexOf('&');
        return (i > 0 ? location.substring(0, i) : location).trim();
    }

    static int num(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    static String st(int n) {
        return "<cd.state>" + n + "</cd.state>";
    }

    static String tag(String t, Object v) {
        return "<" + t + ">" + String.valueOf(v).replace("</", "< /") + "</" + t + ">";
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String now() {
        return LocalDateTime.now().format(TIME);
    }
}
