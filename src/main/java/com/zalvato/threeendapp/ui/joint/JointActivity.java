/*
 * Lets the user pick two saved profile versions, A and B, from the account's server-side
 * directory, asks the server for a joint analysis of the pair, and renders the returned projection
 * as rows that collapse and expand. Every network call runs on one background worker. Each result
 * returns through runOnUiThread and is applied only if requestCurrent confirms that the request's
 * generation stamp and session still hold. profileRequestGeneration is bumped by each new request,
 * by swap and by onDestroy, so only the most recent operation's callback takes effect. Each chosen
 * reference records the session's base URL and user id, so that analyse can detect an account
 * switch and drop both references.
 */
package com.zalvato.threeendapp.ui.joint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvato.threeendapp.R;
import com.zalvato.threeendapp.core.ThreeEndDataGateway;
import com.zalvato.threeendapp.core.ThreeEndGatewayProvider;
import com.zalvato.threeendapp.core.ThreeEndJointAnalysisColumn;
import com.zalvato.threeendapp.core.ThreeEndJointAnalysisItem;
import com.zalvato.threeendapp.core.ThreeEndJointAnalysisProjection;
import com.zalvato.threeendapp.core.ThreeEndJointAnalysisSection;
import com.zalvato.threeendapp.core.ThreeEndJointPairSection;
import com.zalvato.threeendapp.core.ThreeEndJointProfileReference;
import com.zalvato.threeendapp.core.ThreeEndSession;
import com.zalvato.threeendapp.core.ThreeEndSessionStore;
import com.zalvato.threeendapp.ui.Flame2DialogStyle;
import com.zalvato.threeendapp.ui.navigation.ThreeEndNavigation;
import com.zalvato.threeendapp.ui.navigation.ThreeEndTopPage;
import com.zalvato.threeendapp.ui.tip.ThreeEndTipHeart;
import com.zalvato.threeendapp.ui.watchpages.WatchPageCompact;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 联合分析页：A、B 两条信息并排对照，分析结果由服务端生成。
 */
public class JointActivity extends Activity {
    /**
     * Dark palette shared by the page background, the cards, the panels and the view-building
     * helpers at the end of the class.
     */
    private static final int PAGE_TOP = Color.rgb(13, 28, 52);
    private static final int PAGE_MIDDLE = Color.rgb(8, 20, 39);
    private static final int PAGE_BOTTOM = Color.rgb(7, 17, 33);
    private static final int SURFACE_CARD = Color.rgb(10, 24, 43);
    private static final int SURFACE_PANEL = Color.rgb(11, 27, 48);
    private static final int SURFACE_BAND = Color.rgb(18, 38, 63);
    private static final int BORDER = Color.rgb(50, 78, 108);
    private static final int TEXT = Color.rgb(232, 239, 247);
    private static final int MUTED = Color.rgb(151, 171, 193);
    private static final int ACCENT = Color.rgb(255, 177, 82);

    /**
     * Read through activeSession on each check, so an expired or replaced login is seen without
     * restarting the page.
     */
    private ThreeEndSessionStore sessions;
    /**
     * The TextViews inside the A and B cards; personPanel assigns them, and renderReference,
     * clearReferences and swap rewrite them.
     */
    private TextView profileA;
    private TextView profileB;
    private TextView sameHint;
    private LinearLayout results;
    private Button runButton;
    private boolean compactWatch;
    private ThreeEndDataGateway gateway;
    /**
     * Null until selectProfileReference validates a directory item for that side; analyse refuses
     * to run while either side is null.
     */
    private ProfileReference referenceA;
    private ProfileReference referenceB;
    /**
     * Stamp counter for asynchronous work: a callback applies its result only if the stamp it
     * captured still equals this value.
     */
    private volatile int profileRequestGeneration;
    /**
     * Set in onDestroy so that callbacks already posted to the UI thread return without touching
     * views.
     */
    private volatile boolean destroyed;
    /**
     * A single thread, so gateway calls run one at a time in the order they were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThreeEndTipHeart.install(this);
        // 深色统一
        getWindow().setStatusBarColor(Color.rgb(8, 15, 28));
        getWindow().setNavigationBarColor(Color.rgb(5, 10, 19));
        // Keeps the soft keyboard hidden when the page opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().getDecorView().setSystemUiVisibility(0);
        gateway = ThreeEndGatewayProvider.create(getApplicationContext());
        sessions = new ThreeEndSessionStore(getApplicationContext());
        compactWatch = WatchPageCompact.isWatch(this);
        // Portrait is locked only on phones; watch layouts keep the orientation the system
        // chooses.
        if (!compactWatch) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ScrollView sc = new ScrollView(this);
        sc.setFillViewport(true);
        sc.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{PAGE_TOP, PAGE_MIDDLE, PAGE_BOTTOM}));
        LinearLayout root = vbox();
        root.setPadding(dp(10), dp(10), dp(10), dp(28));
        // The root container takes focus so that it holds the initial focus.
        root.setFocusableInTouchMode(true);
        root.requestFocus();
        sc.addView(root);

        // 标题
        LinearLayout h = hbox();
        h.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout tt = vbox();
        TextView t1 = txt("联合", 24, true);
        TextView t2 = txt("双人能量结构 · 联合分析", 11, false);
        t2.setTextColor(ACCENT);
        tt.addView(t1); tt.addView(t2);
        // Zero width with weight 1 makes the title column take whatever width remains beside the
        // fixed 58dp and 86dp buttons.
        h.addView(tt, new LinearLayout.LayoutParams(0, dp(52), 1));
        Button back = smallButton("返回");
        h.addView(back, new LinearLayout.LayoutParams(dp(58), dp(40)));
        Button archives = smallButton("信息");
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(dp(86), dp(40));
        ap.setMarginStart(dp(5));
        h.addView(archives, ap);
        root.addView(h);

        // 人物选择（两列）
        LinearLayout people = hbox();
        // Weight sum 2 with weight 1 on each panel splits the row into equal A and B halves,
        // separated by 3dp margins on each inner edge.
        people.setWeightSum(2);
        View ca = personPanel(true);
        View cb = personPanel(false);
        LinearLayout.LayoutParams lpa = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lpa.setMarginEnd(dp(3));
        LinearLayout.LayoutParams lpb = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lpb.setMarginStart(dp(3));
        people.addView(ca, lpa);
        people.addView(cb, lpb);
        root.addView(people);

        // 操作行：交换 + 开始分析
        LinearLayout act = hbox();
        Button swap = smallButton("⇄交换");
        runButton = smallButton("生成分析");
        applyPrimaryButton(runButton);
        act.addView(swap, new LinearLayout.LayoutParams(0, dp(42), 1));
        LinearLayout.LayoutParams lraw = new LinearLayout.LayoutParams(0, dp(42), 1);
        lraw.setMarginStart(dp(6));
        act.addView(runButton, lraw);
        act.setPadding(0, dp(7), 0, 0);
        root.addView(act);
        // Hidden here; updateSameHint shows it whenever both sides resolve to the same profile
        // content.
        sameHint = txt("A 与 B 是同一条信息，结果为本人自比；看两人联合请给 B 换一条。", 11, false);
        sameHint.setTextColor(0xFFFF9A3C);
        sameHint.setPadding(dp(2), dp(4), dp(2), 0);
        sameHint.setVisibility(View.GONE);
        root.addView(sameHint);

        // 结果区
        results = vbox();
        results.setPadding(0, dp(6), 0, 0);
        root.addView(results);

        back.setOnClickListener(view -> finish());
        archives.setOnClickListener(view -> showArchive());
        swap.setOnClickListener(view -> swap());
        runButton.setOnClickListener(view -> analyse());

        LinearLayout shell = vbox();
        shell.setBackgroundColor(PAGE_BOTTOM);
        // Height 0 with weight 1 lets the scroll view fill all height above the 44dp navigation
        // host.
        shell.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));
        FrameLayout navHost = new FrameLayout(this);
        navHost.setId(R.id.threeEndBottomNavHost);
        shell.addView(navHost, new LinearLayout.LayoutParams(-1, dp(44)));
        // Watches hide the bottom navigation host; other devices attach the shared navigation with
        // this page marked as selected.
        if (compactWatch) WatchPageCompact.hideNavigationHost(navHost);
        else ThreeEndNavigation.attach(navHost, this, ThreeEndTopPage.JOINT);
        setContentView(shell);
        WatchPageCompact.install(this, sc);
    }

    /**
     * Builds one person card. It stores the card's value TextView in profileA or profileB, so
     * onCreate must call it for both sides before any reference can be rendered or cleared.
     */
    private View personPanel(boolean first) {
        LinearLayout box = vbox();
        box.setPadding(dp(5), dp(6), dp(5), dp(6));
        box.setBackground(bg(SURFACE_CARD));
        TextView title = txt(first ? "A" : "B", 17, true); title.setGravity(Gravity.CENTER);
        box.addView(title);
        TextView value = txt("尚未选择信息", 12, false); value.setTextColor(MUTED); value.setGravity(Gravity.CENTER);
        value.setMinHeight(dp(64)); value.setPadding(dp(7), dp(8), dp(7), dp(8));
        value.setBackground(fieldBg());
        box.addView(value);
        Button pick = smallButton("选择");
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(38));
        lp.setMargins(0, dp(5), 0, 0);
        box.addView(pick, lp);
        if (first) profileA = value; else profileB = value;
        pick.setOnClickListener(view -> choosePerson(first));
        return box;
    }

    /**
     * Sends the current A and B references for joint analysis. The session check covers a missing
     * login, an expired login, and references chosen under a different base URL or user, which
     * clears both sides.
     */
    private void analyse() {
        ProfileReference a = referenceA;
        ProfileReference b = referenceB;
        if (a == null || b == null) {
            Toast.makeText(this, "请先从信息目录选择A和B", Toast.LENGTH_SHORT).show();
            return;
        }
        ThreeEndSession current = activeSession();
        if (current == null || !a.belongsTo(current) || !b.belongsTo(current)) {
            clearReferences();
            Toast.makeText(this, "账号已切换，请重新选择信息", Toast.LENGTH_SHORT).show();
            return;
        }
        // Taking a new generation makes any pending directory or selection callback stale, so a
        // late selection cannot change A or B under an analysis in flight.
        int generation = ++profileRequestGeneration;
        runButton.setEnabled(false);
        Toast.makeText(this, "正在请求服务端联合分析……", Toast.LENGTH_SHORT).show();
        // Example: analyse captures generation 5, the user then swaps, making it 6; when the
        // callback arrives, 5 differs from 6, so it re-enables the button and discards the
        // projection.
        worker.execute(() -> {
            try {
                ThreeEndJointAnalysisProjection pair = gateway.getProfile().jointAnalysis(
                        current, a.serverReference(), b.serverReference());
                runOnUiThread(() -> {
                    if (destroyed) return;
                    // The button is re-enabled before the staleness check; otherwise a superseded
                    // request would leave it disabled for good.
                    runButton.setEnabled(true);
                    if (!requestCurrent(generation, current)) return;
                    renderAnalysis(pair);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (destroyed) return;
                    runButton.setEnabled(true);
                    if (!requestCurrent(generation, current)) return;
                    Toast.makeText(this, profileErrorText(error), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /** 由服务端已校验投影原样渲染；客户端不重新计算或推断联合结论。 */
    private void renderAnalysis(ThreeEndJointAnalysisProjection projection) {
        // Earlier output is removed first so that repeated analyses replace the result area
        // instead of stacking. The head row comes first, then one accordion per section, then the
        // pair block.
        results.removeAllViews();
        addHead(projection.getLeft().getDisplayName(), projection.getRight().getDisplayName());
        for (ThreeEndJointAnalysisSection section : projection.getSections()) {
            addAccordion(section.getTitle(),
                    section.getLeft().getSummary(),
                    section.getRight().getSummary(),
                    buildColumn(section.getLeft()),
                    buildColumn(section.getRight()));
        }
        addPairSection(projection.getPairSection());
    }

    /**
     * One view per item, in the server's order, stacked vertically for a single A or B column.
     */
    private View buildColumn(ThreeEndJointAnalysisColumn column) {
        LinearLayout box = vbox();
        for (ThreeEndJointAnalysisItem item : column.getItems()) {
            box.addView(buildResultItem(item));
        }
        return box;
    }

    /**
     * Titled items become a toggle title above a hidden body; items with an empty title skip the
     * toggle.
     */
    private View buildResultItem(ThreeEndJointAnalysisItem item) {
        // 无标题项直接显示正文
        if (item.getTitle().isEmpty()) return textDetail(item.getBody());
        LinearLayout box = vbox();
        TextView title = miniToggle("▶ " + item.getTitle());
        // 正文默认折叠，点标题展开
        TextView body = txt(item.getBody(), 12, false);
        body.setPadding(dp(5), dp(4), dp(3), dp(7));
        body.setVisibility(View.GONE);
        // Each tap reads the body's current visibility and flips it, then rebuilds the arrow
        // prefix from the item title.
        title.setOnClickListener(view -> {
            boolean opened = body.getVisibility() != View.VISIBLE;
            body.setVisibility(opened ? View.VISIBLE : View.GONE);
            title.setText((opened ? "▼ " : "▶ ") + item.getTitle());
        });
        box.addView(title); box.addView(body);
        return box;
    }

    /**
     * The weights 0.7, 1 and 1 match those in addAccordion so the label, A and B columns line up;
     * the label column gets 0.7 / 2.7, about 26% of the width.
     */
    private void addHead(String a, String b) {
        LinearLayout r = hbox(); r.setPadding(0, dp(3), 0, dp(3));
        r.addView(cell("项目", true), lp(0.7f)); r.addView(cell("A｜" + a, true), lp(1)); r.addView(cell("B｜" + b, true), lp(1));
        results.addView(r);
    }

    /** 可折叠总概览：点标题展开 A/B 各自详细分析（A 在左 B 在右） */
    private void addAccordion(String title, String sa, String sb, View detailA, View detailB) {
        LinearLayout box = vbox(); box.setBackground(bg(SURFACE_PANEL));
        LinearLayout head = hbox();
        TextView t = cell("▶ " + title, true);
        head.addView(t, lp(0.7f));
        head.addView(cell(sa, false), lp(1)); head.addView(cell(sb, false), lp(1));
        head.setPadding(0, dp(2), 0, dp(2));
        // 手表：详情竖排（A 在上、B 在下）
        LinearLayout detail = compactWatch ? vbox() : hbox();
        detail.setVisibility(View.GONE);
        detail.setPadding(0, 0, 0, dp(4));
        LinearLayout a = vbox(); a.setPadding(dp(3), 0, dp(3), 0);
        LinearLayout b = vbox(); b.setPadding(dp(3), 0, dp(3), 0);
        // On watches each side gets its own accent "A" or "B" label and full width, stacked
        // vertically. Otherwise an empty 0.7-weight cell pads the detail row so the A and B
        // details sit under their summaries.
        if (compactWatch) {
            TextView ta = txt("A", 12, true); ta.setTextColor(ACCENT); a.addView(ta);
            TextView tb = txt("B", 12, true); tb.setTextColor(ACCENT); b.addView(tb);
            a.addView(detailA); b.addView(detailB);
            detail.addView(a, new LinearLayout.LayoutParams(-1, -2));
            detail.addView(b, new LinearLayout.LayoutParams(-1, -2));
        } else {
            detail.addView(cell("", false), lp(0.7f));
            a.addView(detailA); b.addView(detailB);
            detail.addView(a, lp(1)); detail.addView(b, lp(1));
        }
        // The whole head row is the click target, not only the title cell; the title text is
        // rebuilt with the new arrow on each tap.
        head.setOnClickListener(view -> {
            boolean open = detail.getVisibility() != View.VISIBLE;
            detail.setVisibility(open ? View.VISIBLE : View.GONE);
            t.setText((open ? "▼ " : "▶ ") + title);
        });
        box.addView(head); box.addView(detail);
        LinearLayout.LayoutParams lpb = new LinearLayout.LayoutParams(-1, -2);
        lpb.setMargins(0, 0, 0, dp(5));
        results.addView(box, lpb);
    }

    /** 可折叠的双人分析块：点标题展开 */
    private void addPairSection(ThreeEndJointPairSection section) {
        LinearLayout box = vbox();
        TextView title = miniToggle("▶ " + section.getTitle());
        LinearLayout body = vbox();
        body.setVisibility(View.GONE);
        // Items reuse buildResultItem, so titled entries inside the pair block can be collapsed on
        // their own as well.
        for (ThreeEndJointAnalysisItem item : section.getItems()) {
            body.addView(buildResultItem(item));
        }
        body.setPadding(dp(6), dp(6), dp(6), dp(8));
        title.setOnClickListener(view -> {
            boolean open = body.getVisibility() != View.VISIBLE;
            body.setVisibility(open ? View.VISIBLE : View.GONE);
            title.setText((open ? "▼ " : "▶ ") + section.getTitle());
        });
        box.setBackground(bg(SURFACE_PANEL));
        box.addView(title); box.addView(body);
        LinearLayout.LayoutParams lpb = new LinearLayout.LayoutParams(-1, -2);
        lpb.setMargins(0, 0, 0, dp(5));
        results.addView(box, lpb);
    }

    /**
     * A null text becomes an empty string, and the text can be selected so it may be copied.
     */
    private View textDetail(String text) {
        TextView v = txt(text == null ? "" : text, 12, false);
        v.setPadding(dp(4), dp(3), dp(4), dp(5));
        v.setTextIsSelectable(true);
        return v;
    }

    /**
     * The side is passed as a boxed Boolean, so the directory dialog assigns the chosen entry
     * straight to A (true) or B (false).
     */
    private void choosePerson(boolean first) {
        openProfileDirectory(first);
    }

    /**
     * Passing null means no side is chosen yet; after an entry is picked,
     * showReferenceTargetDialog asks for A or B.
     */
    private void showArchive() {
        openProfileDirectory(null);
    }

    /**
     * Loads the account's directory in the background and shows it as a picker. The whole listing
     * fails if any item is invalid, because DirectoryEntry.from throws, and the error toast falls
     * back to the generic message.
     */
    private void openProfileDirectory(Boolean assignA) {
        ThreeEndSession current = activeSession();
        if (current == null) {
            Toast.makeText(this, "请先登录账号后使用信息目录", Toast.LENGTH_SHORT).show();
            return;
        }
        // A fresh generation makes any earlier analysis or selection callback stale;
        // requestCurrent also covers the destroyed flag here.
        int generation = ++profileRequestGeneration;
        Toast.makeText(this, "正在读取信息目录……", Toast.LENGTH_SHORT).show();
        worker.execute(() -> {
            try {
                JSONArray listed = gateway.getProfile().profileDirectory(current).getJSONArray("items");
                List<DirectoryEntry> entries = new ArrayList<>();
                for (int index = 0; index < listed.length(); index++) {
                    entries.add(DirectoryEntry.from(listed.getJSONObject(index)));
                }
                runOnUiThread(() -> {
                    if (!requestCurrent(generation, current)) return;
                    showProfileDirectoryDialog(current, entries, assignA);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (!requestCurrent(generation, current)) return;
                    Toast.makeText(this, profileErrorText(error), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * The labels array has the same order as entries, so the `which` index from the dialog maps
     * straight back to its entry.
     */
    private void showProfileDirectoryDialog(ThreeEndSession current,
                                            List<DirectoryEntry> entries, Boolean assignA) {
        if (entries.isEmpty()) {
            Toast.makeText(this, "信息目录为空；请先在“我的”中新建并保存", Toast.LENGTH_SHORT).show();
            return;
        }
        String[] labels = new String[entries.size()];
        for (int index = 0; index < entries.size(); index++) labels[index] = entries.get(index).label();
        AlertDialog dialog = Flame2DialogStyle.builder(this)
                .setTitle("信息目录")
                .setItems(labels, (ignored, which) -> {
                    DirectoryEntry entry = entries.get(which);
                    if (assignA != null) selectProfileReference(current, entry, assignA);
                    else showReferenceTargetDialog(current, entry);
                })
                .setNegativeButton("关闭", null)
                .create();
        Flame2DialogStyle.showStyled(dialog);
    }

    /**
     * The positive button assigns the entry to A, the neutral button to B, and cancel does
     * nothing.
     */
    private void showReferenceTargetDialog(ThreeEndSession current, DirectoryEntry entry) {
        AlertDialog dialog = Flame2DialogStyle.builder(this)
                .setTitle("引用到联合分析")
                .setMessage("选择A或B。这里只引用信息版本，不建立另一份副本。")
                .setPositiveButton("引用为A", (ignored, which) -> selectProfileReference(current, entry, true))
                .setNeutralButton("引用为B", (ignored, which) -> selectProfileReference(current, entry, false))
                .setNegativeButton("取消", null)
                .create();
        Flame2DialogStyle.showStyled(dialog);
    }

    /**
     * Fetches the full item for the entry's rowKey and builds a reference only if every check
     * passes. The checks are: a save revision of at least 1, a content hash of 64 hex characters,
     * a content object, the schema version and schema hash equal to the fixed expected strings,
     * and the rowKey echoed back unchanged. Missing keys make getInt or getString throw, and those
     * errors reach the generic message.
     */
    private void selectProfileReference(ThreeEndSession current, DirectoryEntry entry, boolean assignA) {
        int generation = ++profileRequestGeneration;
        worker.execute(() -> {
            try {
                JSONObject item = gateway.getProfile().profileItem(current, entry.rowKey);
                int saveRevision = item.getInt("saveRevision");
                // Lowercasing makes hashes that differ only in letter case compare equal when
                // updateSameHint compares them; the regex accepts either case.
                String contentHash = item.getString("contentHash").toLowerCase(Locale.ROOT);
                JSONObject profile = item.optJSONObject("content");
                if (saveRevision < 1 || !contentHash.matches("(?i)^[0-9a-f]{64}$") || profile == null
                        || !"distribution-profile-v5".equals(item.optString("schemaVersion"))
                        || !"5518a0025b090b11b6b325ff957e652a1dd12dddf324fdbd351e28d69c019bcc"
                        .equals(item.optString("schemaHash"))
                        || !entry.rowKey.equals(item.optString("rowKey"))) {
                    throw new IllegalStateException("profile_reference_invalid");
                }
                // The display fields come from the directory entry, and only revision, hash and
                // rowKey come from the fetched item. The session's base URL and user id are
                // recorded for belongsTo.
                ProfileReference reference = new ProfileReference(
                        current.getBaseUrl(), current.getUserId(), saveRevision, contentHash,
                        entry.rowKey, entry.displayName, entry.gender, entry.birthPlace);
                runOnUiThread(() -> {
                    if (!requestCurrent(generation, current)) return;
                    if (assignA) referenceA = reference;
                    else referenceB = reference;
                    renderReference(assignA, reference);
                    updateSameHint();
                    // The previous analysis no longer matches the new selection, so it is cleared.
                    results.removeAllViews();
                    Toast.makeText(this, "已引用信息版本；未复制信息", Toast.LENGTH_SHORT).show();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (!requestCurrent(generation, current)) return;
                    Toast.makeText(this, profileErrorText(error), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Shows the reference's two-line label in the side's card and switches from the muted
     * placeholder colour to normal text.
     */
    private void renderReference(boolean assignA, ProfileReference reference) {
        TextView target = assignA ? profileA : profileB;
        target.setText(reference.label());
        target.setTextColor(TEXT);
    }

    /**
     * Resets both sides to the placeholder, hides the same-profile hint, and empties the results.
     */
    private void clearReferences() {
        referenceA = null;
        referenceB = null;
        profileA.setText("尚未选择信息");
        profileA.setTextColor(MUTED);
        profileB.setText("尚未选择信息");
        profileB.setTextColor(MUTED);
        updateSameHint();
        results.removeAllViews();
    }

    /**
     * The hint needs both sides set; the hash comparison is delegated to
     * JointSameProfileHint.shouldShow.
     */
    private void updateSameHint() {
        boolean same = referenceA != null && referenceB != null
                && JointSameProfileHint.shouldShow(referenceA.contentHash, referenceB.contentHash);
        sameHint.setVisibility(same ? View.VISIBLE : View.GONE);
    }

    /**
     * Exchanges the two references. Either side may be null, and a null side goes back to the
     * placeholder text and colour.
     */
    private void swap() {
        ProfileReference temporary = referenceA;
        referenceA = referenceB;
        referenceB = temporary;
        if (referenceA == null) { profileA.setText("尚未选择信息"); profileA.setTextColor(MUTED); }
        else renderReference(true, referenceA);
        if (referenceB == null) { profileB.setText("尚未选择信息"); profileB.setTextColor(MUTED); }
        else renderReference(false, referenceB);
        updateSameHint();
        // Results are cleared after a swap because the rendered columns would otherwise show A and
        // B in reversed order. A pending analysis for the old order is made stale as well.
        profileRequestGeneration++;
        results.removeAllViews();
    }

    /**
     * Returns the stored session only while it is unexpired. It returns null for no session, an
     * expiresAt that fails to parse as an offset date-time, or an expiry that is not after now;
     * isAfter is strict, so an expiry exactly equal to now counts as expired.
     */
    private ThreeEndSession activeSession() {
        ThreeEndSession current = sessions.load();
        if (current == null) return null;
        try {
            return OffsetDateTime.parse(current.getExpiresAt()).isAfter(OffsetDateTime.now())
                    ? current : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A callback result is current only if the page is alive, no newer operation has taken a
     * generation, and the active session matches the one the request started with.
     */
    private boolean requestCurrent(int generation, ThreeEndSession expected) {
        if (destroyed || generation != profileRequestGeneration) return false;
        ThreeEndSession current = activeSession();
        return current != null && sameSession(current, expected);
    }

    /**
     * The token is compared too, so a fresh login as the same user makes in-flight results stale;
     * belongsTo checks only base URL and user id, so the chosen references survive such a login.
     */
    private boolean sameSession(ThreeEndSession left, ThreeEndSession right) {
        return left.getBaseUrl().equals(right.getBaseUrl())
                && left.getUserId().equals(right.getUserId())
                && left.getToken().equals(right.getToken());
    }

    /**
     * Maps the exception message codes raised by this page or the gateway to user text. Any code
     * starting with joint_analysis_ shares one message, and a null or unknown message gets the
     * generic retry text.
     */
    private String profileErrorText(Exception error) {
        String code = error.getMessage();
        if ("authentication_required".equals(code)) return "登录状态已失效，请重新登录。";
        if ("access_approval_required".equals(code)) return "账号开通中，信息目录暂不可用。";
        if ("profile_reference_changed".equals(code)) return "信息版本已变化，请重新选择。";
        if ("profile_reference_invalid".equals(code)) return "信息版本或合同不一致，已拒绝引用。";
        if (code != null && code.startsWith("joint_analysis_")) return "服务端联合结果未通过校验，请稍后重试。";
        return "信息读取失败，请稍后重试。";
    }

    /** 所选 A/B 的信息版本引用及展示字段。 */
    private static final class ProfileReference {
        /**
         * baseUrl and userId tie the reference to one account; rowKey, saveRevision and
         * contentHash form the server reference; the last three fields are used only for the
         * label.
         */
        final String baseUrl;
        final String userId;
        final int saveRevision;
        final String contentHash;
        final String rowKey;
        final String displayName;
        final String gender;
        final String birthPlace;

        ProfileReference(String baseUrl, String userId, int saveRevision, String contentHash,
                         String rowKey, String displayName, String gender, String birthPlace) {
            this.baseUrl = baseUrl;
            this.userId = userId;
            this.saveRevision = saveRevision;
            this.contentHash = contentHash;
            this.rowKey = rowKey;
            this.displayName = displayName;
            this.gender = gender;
            this.birthPlace = birthPlace;
        }

        /**
         * Matches only the server and the user, not the token.
         */
        boolean belongsTo(ThreeEndSession session) {
            return baseUrl.equals(session.getBaseUrl()) && userId.equals(session.getUserId());
        }

        ThreeEndJointProfileReference serverReference() {
            return new ThreeEndJointProfileReference(rowKey, saveRevision, contentHash);
        }

        /**
         * The name is on the first line, and gender and birth place are on the second; an empty
         * name shows a placeholder instead.
         */
        String label() {
            String name = displayName.isEmpty() ? "未命名" : displayName;
            return name + "\n" + gender + " · " + birthPlace;
        }
    }

    private static final class DirectoryEntry {
        final String rowKey;
        final String displayName;
        final String gender;
        final String birthPlace;

        DirectoryEntry(String rowKey, String displayName, String gender, String birthPlace) {
            this.rowKey = rowKey;
            this.displayName = displayName;
            this.gender = gender;
            this.birthPlace = birthPlace;
        }

        /**
         * Missing keys come back from optString as empty strings, and each value is trimmed first,
         * so a missing or blank field throws profile_directory_item_invalid.
         */
        static DirectoryEntry from(JSONObject item) throws Exception {
            String rowKey = item.optString("rowKey").trim();
            String displayName = item.optString("displayName").trim();
            String gender = item.optString("gender").trim();
            String birthPlace = item.optString("birthPlace").trim();
            if (rowKey.isEmpty() || displayName.isEmpty() || gender.isEmpty() || birthPlace.isEmpty()) {
                throw new IllegalStateException("profile_directory_item_invalid");
            }
            return new DirectoryEntry(rowKey, displayName, gender, birthPlace);
        }

        /**
         * U+3000, a full-width space, separates name and gender on the first line, with birth
         * place on the second.
         */
        String label() {
            return (displayName.isEmpty() ? "未命名" : displayName)
                    + "\u3000" + gender + "\n" + birthPlace;
        }
    }

    /**
     * Table cell used by the head and accordion rows: 12sp text, centred vertically, with small
     * padding.
     */
    private TextView cell(String s, boolean b) { TextView v=txt(s,12,b); v.setPadding(dp(4),dp(5),dp(4),dp(5)); v.setGravity(Gravity.CENTER_VERTICAL); return v; }
    private TextView miniToggle(String s) { TextView v=txt(s,12,true); v.setTextColor(ACCENT); v.setPadding(dp(6),dp(6),dp(5),dp(6)); v.setBackground(bg(SURFACE_BAND)); return v; }
    /**
     * Zero width with a weight, so siblings share a row's width in proportion to their weights.
     */
    private LinearLayout.LayoutParams lp(float weight) { return new LinearLayout.LayoutParams(0, -2, weight); }
    private LinearLayout vbox() { LinearLayout v=new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); return v; }
    private LinearLayout hbox() { LinearLayout v=new LinearLayout(this); v.setOrientation(LinearLayout.HORIZONTAL); return v; }
    private Button smallButton(String s){Button b=new Button(this);b.setText(s);b.setAllCaps(false);b.setTextSize(11);b.setTextColor(TEXT);b.setTypeface(null,Typeface.BOLD);b.setPadding(0,0,0,0);b.setBackground(buttonBg(false));return b;}
    private void applyPrimaryButton(Button b){b.setTextColor(Color.rgb(24,31,43));b.setBackground(buttonBg(true));}
    private TextView txt(String s,int sp,boolean b){TextView v=new TextView(this);v.setText(s);v.setTextSize(sp);v.setTextColor(TEXT);if(b)v.setTypeface(null,Typeface.BOLD);return v;}
    private GradientDrawable bg(int c){GradientDrawable d=new GradientDrawable();d.setColor(c);d.setCornerRadius(dp(10));d.setStroke(dp(1),BORDER);return d;}
    private GradientDrawable fieldBg(){GradientDrawable d=new GradientDrawable();d.setColor(Color.rgb(7,18,33));d.setCornerRadius(dp(9));d.setStroke(dp(1),Color.rgb(61,91,121));return d;}
    /**
     * The pressed state is added first because a StateListDrawable uses the first matching entry,
     * and the empty state set matches every state.
     */
    private StateListDrawable buttonBg(boolean primary){StateListDrawable d=new StateListDrawable();d.addState(new int[]{android.R.attr.state_pressed},buttonGradient(primary,true));d.addState(new int[]{},buttonGradient(primary,false));return d;}
    private GradientDrawable buttonGradient(boolean primary,boolean pressed){int[] colors=primary?(pressed?new int[]{Color.rgb(225,132,48),Color.rgb(238,165,70)}:new int[]{Color.rgb(255,155,61),Color.rgb(255,190,92)}):(pressed?new int[]{Color.rgb(24,48,76),Color.rgb(16,35,58)}:new int[]{Color.rgb(18,38,63),Color.rgb(11,27,48)});GradientDrawable d=new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,colors);d.setCornerRadius(dp(10));d.setStroke(dp(1),primary?Color.rgb(255,205,120):BORDER);return d;}
    /**
     * Marks the page destroyed and bumps the generation so posted callbacks return early;
     * shutdownNow interrupts the running task and drops any queued ones.
     */
    @Override protected void onDestroy(){destroyed=true;profileRequestGeneration++;worker.shutdownNow();super.onDestroy();}
    /**
     * Converts dp to pixels, rounded; for example, 10dp at density 2.75 gives 27.5, which rounds
     * to 28px.
     */
    private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}
}
