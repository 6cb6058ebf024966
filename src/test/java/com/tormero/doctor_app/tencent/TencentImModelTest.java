/*
 * Robolectric tests call TencentImModel's methods as the JS side would, each with a fresh
 * JsHost.Result whose callback arguments are read back by index. They check both those arguments
 * and the events JsHost records by name. IMServer plays the other users and the server: it creates
 * groups, posts messages, kicks, revokes and reports push settings. The tests run JsHost.idle()
 * before checking effects that arrive asynchronously. Most tests first go through login(), which
 * needs initSdk to succeed before login does, and state in the ImManager singleton and the static
 * IMServer and TRTCServer is cleared after each test.
 */
package com.tormero.doctor_app.tencent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.facebook.react.bridge.ReadableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.imsdk.v2.IMServer;
import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMOfflinePushConfig;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.trtc.TRTCServer;
import com.tormero.doctor_app.JsHost;
import com.tormero.doctor_app.tencent.im.TencentImModel;
import com.tormero.tencent.im.ImManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TencentImModelTest {
    static final int APP_ID = 1400000001;

    private Application mApp;
    private JsHost mHost;
    private TencentImModel mModule;

    /**
     * Every test starts with group g1, named Ward, holding doctor1 and nurse1; it is created
     * before any login.
     */
    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mHost = new JsHost(mApp);
        mModule = new TencentImModel(mHost);
        IMServer.createGroup("g1", "Ward", "doctor1", "nurse1");
    }

    /**
     * Unregisters push and uninitialises the shared ImManager instance, then resets both static
     * servers, so logins, tokens, groups and messages from one test don't carry into the next.
     */
    @After
    public void tearDown() {
        ImManager.getInstance().unregisterOfflinePush(mApp);
        ImManager.getInstance().unInitSDK();
        IMServer.reset();
        TRTCServer.reset();
    }

    /**
     * Each callback gets its own Result, since arg(i) and args() read back the arguments that one
     * callback received.
     */
    static JsHost.Result call() {
        return new JsHost.Result();
    }

    /**
     * Precondition for most tests: initSdk must report true in argument 0 before login can, and
     * both are asserted so that a failure shows here rather than as a later null.
     */
    private void login(String user) {
        JsHost.Result init = call();
        mModule.initSdk(APP_ID, init);
        assertEquals(true, init.arg(0));
        JsHost.Result login = call();
        mModule.login(user, "sig-" + user, login);
        assertEquals(true, login.arg(0));
    }

    /**
     * Callback payloads arrive as JSON strings; an argument of any other type fails the cast.
     */
    static JsonElement json(Object text) {
        return JsonParser.parseString((String) text);
    }

    /**
     * Pulls elem.text from each message of a JSON array, in array order, so that history pages can
     * be compared as lists of texts.
     */
    private List<String> texts(Object messages) {
        List<String> result = new ArrayList<>();
        for (JsonElement message : json(messages).getAsJsonArray()) {
            result.add(message.getAsJsonObject().getAsJsonObject("elem").get("text").getAsString());
        }
        return result;
    }

    /**
     * The 2 ms sleep puts the next send in a later millisecond than the one before, and idle()
     * then delivers the queued callbacks; the failure checks below read events by position.
     */
    private static void tick() throws InterruptedException {
        Thread.sleep(2);
        JsHost.idle();
    }

    /**
     * Writes 2048 zero bytes into the cache directory, so media sends find an existing non-empty
     * file whose content is no real image, video or sound.
     */
    private File file(String name) throws IOException {
        File file = new File(mApp.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[2048]);
        }
        return file;
    }

    @Test
    public void loginReachesTheUserAndStatusAndLogoutEndsIt() {
        // An app id of 0 is expected to be refused, with false in argument 0.
        JsHost.Result badInit = call();
        mModule.initSdk(0, badInit);
        assertEquals(false, badInit.arg(0));

        login("doctor1");
        JsHost.Result status = call();
        mModule.getLoginStatus(status);
        assertEquals(1, status.arg(0));
        JsHost.Result user = call();
        mModule.getLoginUser(user);
        assertEquals("doctor1", user.arg(0));
        // Connection state events arrive in order, status 0 first and then 1; the sync status
        // check reads the second sync event.
        List<ReadableMap> states = mHost.events("imAndroidConnectServerState");
        assertEquals(0, states.get(0).getInt("status"));
        assertEquals(1, states.get(1).getInt("status"));
        assertEquals(1, mHost.events("imAndroidSyncServerStatus").get(1).getInt("syncServerStatus"));

        // A second login by the user already logged in is expected to fail with code 6206 in
        // argument 1, and the status then reads 3 instead of 1.
        JsHost.Result again = call();
        mModule.login("doctor1", "sig", again);
        assertEquals(6206, again.arg(1));
        status = call();
        mModule.getLoginStatus(status);
        assertEquals(3, status.arg(0));

        // An empty user id gives the same code 6206, with false in argument 0.
        JsHost.Result empty = call();
        mModule.login("", "sig", empty);
        assertEquals(false, empty.arg(0));
        assertEquals(6206, empty.arg(1));

        // Despite status 3, a further login of doctor1 succeeds, and logout then clears the login
        // user to null.
        JsHost.Result relogin = call();
        mModule.login("doctor1", "sig", relogin);
        assertEquals(true, relogin.arg(0));
        JsHost.Result logout = call();
        mModule.logout(logout);
        assertEquals(true, logout.arg(0));
        user = call();
        mModule.getLoginUser(user);
        assertNull(user.arg(0));

        // getBrand reports Build.BRAND, which ShadowBuild sets for the test.
        ShadowBuild.setBrand("HONOR");
        JsHost.Result brand = call();
        mModule.getBrand(brand);
        assertEquals("HONOR", brand.arg(0));
    }

    @Test
    public void kickedOfflineShowsTheToastUninitsAndTellsJs() {
        login("doctor1");
        // Being kicked is expected to show one toast and send one imAndroidKickedOffline event
        // with no payload. It should also leave a plain login failing with 6013 until initSdk runs
        // again, which login() below does.
        IMServer.kickOffline();
        JsHost.idle();
        assertEquals("设备在其他设备登录", ShadowToast.getTextOfLatestToast());
        assertEquals(1, mHost.events("imAndroidKickedOffline").size());
        assertNull(mHost.events("imAndroidKickedOffline").get(0));
        JsHost.Result login = call();
        mModule.login("doctor1", "sig", login);
        assertEquals(6013, login.arg(1));

        login("doctor1");
        IMServer.expireUserSig();
        JsHost.idle();
        assertEquals(1, mHost.events("imAndroidUserSigExpired").size());
    }

    @Test
    public void groupMessagesGiveTheirIdAndReportProgressSuccessAndFailure() throws IOException, InterruptedException {
        // Before login, a send gives no message id and raises no send callback event.
        JsHost.Result loggedOut = call();
        mModule.sendGroupTextMessage("g1", "hi", 1, loggedOut);
        assertNull(loggedOut.arg(0));
        assertTrue(mHost.events("imAndroidSendMessageCallback").isEmpty());

        login("doctor1");
        String image = file("a.png").getPath();
        // One Result per send, in the order the sends below are made.
        List<JsHost.Result> sends = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            sends.add(call());
        }
        String video = file("v.mp4").getPath();
        String sound = file("s.aac").getPath();
        String pdf = file("f.pdf").getPath();
        // Sent in quick succession, several within one millisecond.
        mModule.sendGroupTextMessage("g1", "hello", 1, sends.get(0));
        mModule.sendGroupCustomMessage("g1", "ext-7", 1, sends.get(1));
        mModule.sendGroupImageMessage("g1", image, 1, sends.get(2));
        mModule.sendGroupImageMessage("g1", image, 1, sends.get(3));
        mModule.sendGroupImageMessage("g1", image, 1, sends.get(4));
        mModule.sendGroupVideoMessage("g1", video, "mp4", 12, image, 1, sends.get(5));
        mModule.sendGroupSoundMessage("g1", sound, 4, 1, sends.get(6));
        mModule.sendGroupFileMessage("g1", pdf, "f.pdf", 1, sends.get(7));
        JsHost.idle();
        List<ReadableMap> events = mHost.events("imAndroidSendMessageCallback");
        // For each send, counts its status 1 events into progress and keeps its status 2 event; a
        // null sent fails the test at the JSON check. If two ids were equal, each send would also
        // count the other's events, so the total of 12 also catches clashing ids.
        int progress = 0;
        for (JsHost.Result send : sends) {
            String msgId = (String) send.arg(0);
            assertNotNull(msgId);
            ReadableMap sent = null;
            for (ReadableMap event : events) {
                if (msgId.equals(event.getString("msgID"))) {
                    progress += event.getInt("status") == 1 ? 1 : 0;
                    sent = event.getInt("status") == 2 ? event : sent;
                }
            }
            assertEquals(msgId, json(sent.getString("message")).getAsJsonObject().get("msgID").getAsString());
        }
        // The total is 12 status 1 events across all eight sends.
        assertEquals(12, progress);

        // The path with .gone appended names no file, so its event is expected to carry status 3
        // and failCode 6022; the send to g9, a group that was never created, fails with failCode
        // 10010.
        JsHost.Result missing = call();
        mModule.sendGroupImageMessage("g1", image + ".gone", 1, missing);
        tick();
        JsHost.Result noGroup = call();
        mModule.sendGroupTextMessage("g9", "hi", 1, noGroup);
        tick();
        events = mHost.events("imAndroidSendMessageCallback");
        // The two failures are read by position: noGroup's event last, missing's just before it.
        ReadableMap noGroupEvent = events.get(events.size() - 1);
        ReadableMap missingEvent = events.get(events.size() - 2);
        assertEquals(missing.arg(0), missingEvent.getString("msgID"));
        assertEquals(3, missingEvent.getInt("status"));
        assertEquals(6022, missingEvent.getInt("failCode"));
        assertEquals(noGroup.arg(0), noGroupEvent.getString("msgID"));
        assertEquals(10010, noGroupEvent.getInt("failCode"));
    }

    @Test
    public void revokeTakesOnlyAnOwnMessageOfThatGroup() {
        // g2 exists but holds none of doctor1's messages, so revoking doctor1's g1 message under
        // g2 tests the group check.
        IMServer.createGroup("g2", "Lab", "nurse1", "doctor1");
        login("doctor1");
        JsHost.Result sent = call();
        mModule.sendGroupTextMessage("g1", "oops", 1, sent);
        String msgId = (String) sent.arg(0);
        String othersId = IMServer.postGroupText("g1", "nurse1", "mine");
        JsHost.idle();

        // Revoking doctor1's message under g2, or an unknown id under g1, both give code 10030 in
        // argument 1.
        JsHost.Result wrongGroup = call();
        mModule.revokeGroupMessage("g2", msgId, wrongGroup);
        assertEquals(10030, wrongGroup.arg(1));
        JsHost.Result unknown = call();
        mModule.revokeGroupMessage("g1", "nope", unknown);
        assertEquals(10030, unknown.arg(1));
        // A message nurse1 posted in g1 is refused for doctor1, with false in argument 0.
        JsHost.Result others = call();
        mModule.revokeGroupMessage("g1", othersId, others);
        assertEquals(false, others.arg(0));
        // doctor1's own message in its own group succeeds, with -1 in argument 1.
        JsHost.Result own = call();
        mModule.revokeGroupMessage("g1", msgId, own);
        assertEquals(true, own.arg(0));
        assertEquals(-1, own.arg(1));
    }

    @Test
    public void historyPagesGoBackInTimeAndRestart() {
        login("doctor1");
        // Five group messages m0 to m4 in send order, plus two C2C messages from nurse1 that must
        // not show up in g1's history.
        for (int i = 0; i < 5; i++) {
            mModule.sendGroupTextMessage("g1", "m" + i, 1, call());
        }
        IMServer.postC2CText("nurse1", "c0");
        IMServer.postC2CText("nurse1", "c1");
        JsHost.idle();
        // Each row is an anchor followed by the expected texts, newest first, for pages of 2. An
        // empty anchor starts at m4, anchor m3 gives the two older messages without m3 itself, and
        // anchor m1 leaves only m0. An empty anchor again restarts from the newest.
        String[][] pages = {{"", "m4", "m3"}, {"m3", "m2", "m1"}, {"m1", "m0"}, {"", "m4", "m3"}};
        for (String[] page : pages) {
            JsHost.Result result = call();
            mModule.getGroupHistoryMessageList("g1", page[0], 2, result);
            List<String> expected = new ArrayList<>();
            for (int i = 1; i < page.length; i++) {
                expected.add(page[i]);
            }
            assertEquals(expected, texts(result.arg(2)));
        }
        // The C2C history with nurse1, given anchor m3 and count 1, is expected to return only its
        // newest message, c1.
        JsHost.Result other = call();
        mModule.getC2CHistoryMessageList("nurse1", "m3", 1, other);
        assertEquals("[c1]", texts(other.arg(2)).toString());
    }

    @Test
    public void readMarksLowerTheCountAndRefreshTheBadge() {
        // The badge is read from launcher broadcasts, which this test expects for brand vivo.
        ShadowBuild.setBrand("vivo");
        login("doctor1");
        IMServer.postGroupText("g1", "nurse1", "a");
        IMServer.postGroupText("g1", "nurse1", "b");
        IMServer.postC2CText("nurse1", "c");
        JsHost.idle();
        JsHost.Result total = call();
        mModule.getTotalUnreadMessageCount(total);
        assertEquals(3, total.arg(1));
        // After 500 ms on the main looper, the badge broadcast carries all three unread messages:
        // two group and one C2C.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(3, lastBadge());

        JsHost.Result mark = call();
        mModule.markGroupMessageAsRead("g1", mark);
        assertEquals(true, mark.arg(1));
        // The badge lags. 400 ms after g1 is marked read it still shows 3, and by 500 ms it drops
        // to 1, the remaining C2C message, so the refresh runs between 400 and 500 ms after the
        // mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(3, lastBadge());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, lastBadge());

        mModule.markC2CMessageAsRead("nurse1", call());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, lastBadge());
    }

    /**
     * Scans every broadcast sent so far and returns notificationNum of the last one with the
     * launcher badge action, or -1 if none was sent.
     */
    private int lastBadge() {
        int badge = -1;
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            if ("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM".equals(intent.getAction())) {
                badge = intent.getIntExtra("notificationNum", -1);
            }
        }
        return badge;
    }

    @Test
    public void conversationsFollowMessagesDraftsAndDeletes() {
        login("doctor1");
        mModule.sendGroupTextMessage("g1", "first", 1, call());
        IMServer.postC2CText("nurse1", "hello");
        JsHost.idle();
        // One new-conversation event each for the group message sent and the C2C message received.
        assertEquals(2, mHost.events("imAndroidConversationsNew").size());
        JsHost.Result list = call();
        mModule.getConversationList(0, 10, list);
        JsonObject page = json(list.arg(2)).getAsJsonObject();
        assertTrue(page.get("isFinished").getAsBoolean());
        JsonArray conversations = page.getAsJsonArray("conversationList");
        assertEquals(2, conversations.size());

        JsHost.Result draft = call();
        // Conversation ids here are group_ plus the group id and c2c_ plus the user id; the last
        // changed event's first conversation carries the draft and still keeps first as its last
        // message.
        mModule.setConversationDraft("group_g1", "later", draft);
        assertEquals(true, draft.arg(1));
        List<ReadableMap> changed = mHost.events("imAndroidConversationsChanged");
        JsonObject conversation = json(changed.get(changed.size() - 1).getString("list")).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("later", conversation.get("draftText").getAsString());
        assertEquals("first", conversation.getAsJsonObject("lastMessage").getAsJsonObject("elem").get("text").getAsString());

        // Pins directly on ImManager with a null callback, then reads the conversation back. The
        // anonymous callback can't assign a local variable, so it writes into a one-element array,
        // and idle() runs before that array is read.
        ImManager.getInstance().pinConversation("c2c_nurse1", true, null);
        V2TIMConversation[] pinned = new V2TIMConversation[1];
        ImManager.getInstance().getConversation("c2c_nurse1", new V2TIMValueCallback<V2TIMConversation>() {
            @Override
            public void onSuccess(V2TIMConversation conversation) {
                pinned[0] = conversation;
            }

            @Override
            public void onError(int code, String desc) {
            }
        });
        JsHost.idle();
        assertTrue(pinned[0].isPinned());
        list = call();
        // A page of one returns the pinned c2c_nurse1 conversation, and isFinished is false
        // because one conversation is still left.
        mModule.getConversationList(0, 1, list);
        page = json(list.arg(2)).getAsJsonObject();
        assertEquals("c2c_nurse1", page.getAsJsonArray("conversationList").get(0).getAsJsonObject().get("conversationID").getAsString());
        assertFalse(page.get("isFinished").getAsBoolean());

        // Success hands two arguments with true in the second; deleting the same conversation
        // again fails and hands five, with false in the second.
        JsHost.Result delete = call();
        mModule.deleteConversation("c2c_nurse1", delete);
        assertEquals(2, delete.args().length);
        assertEquals(true, delete.arg(1));
        JsHost.Result again = call();
        mModule.deleteConversation("c2c_nurse1", again);
        assertEquals(5, again.args().length);
        assertEquals(false, again.arg(1));
        list = call();
        mModule.getConversationList(0, 10, list);
        assertEquals(1, json(list.arg(2)).getAsJsonObject().getAsJsonArray("conversationList").size());
    }

    @Test
    public void groupsAnswerFromTheirRealMembers() {
        login("doctor1");
        JsHost.Result info = call();
        // Ids are comma separated and results come back in the same order: g1 reports its two
        // members and g9 result code 10010.
        mModule.getGroupInfo("g1,g9", info);
        JsonArray results = json(info.arg(2)).getAsJsonArray();
        assertEquals(2, results.get(0).getAsJsonObject().getAsJsonObject("groupInfo").get("memberCount").getAsInt());
        assertEquals(10010, results.get(1).getAsJsonObject().get("resultCode").getAsInt());
        // An empty id list is expected to give 0 in argument 3.
        JsHost.Result noIds = call();
        mModule.getGroupInfo("", noIds);
        assertEquals(0, noIds.arg(3));

        // Filter 1 with next seq 0 returns only doctor1 of g1's two members.
        JsHost.Result owners = call();
        mModule.getGroupMemberList("g1", 1, 0, owners);
        JsonArray members = json(owners.arg(2)).getAsJsonObject().getAsJsonArray("memberInfoList");
        assertEquals(1, members.size());
        assertEquals("doctor1", members.get(0).getAsJsonObject().get("userID").getAsString());

        // Results follow the given order: nurse1 is removed with result 1, ghost, who is not a
        // member, gets 0, and the kick event's member list names nurse1.
        JsHost.Result kick = call();
        mModule.kickGroupMember("g1", "nurse1,ghost", "", kick);
        JsonArray kicked = json(kick.arg(2)).getAsJsonArray();
        assertEquals(1, kicked.get(0).getAsJsonObject().get("result").getAsInt());
        assertEquals(0, kicked.get(1).getAsJsonObject().get("result").getAsInt());
        assertTrue(mHost.events("imGroupMemberKicked").get(0).getString("memberList").contains("nurse1"));
        // An empty member list fails with the message memberIds is null in argument 4.
        JsHost.Result noMembers = call();
        mModule.kickGroupMember("g1", "", "", noMembers);
        assertEquals("memberIds is null", noMembers.arg(4));

        // Six server-side actions follow: nurse2 joins and leaves g1, g2 and g3 are created with
        // doctor1 in them, g3 is renamed and doctor1 quits g3. Each of the six event names below
        // is expected exactly once.
        IMServer.joinGroup("g1", "nurse2");
        IMServer.quitGroup("g1", "nurse2");
        IMServer.createGroup("g2", "Lab", "doctor1");
        IMServer.createGroup("g3", "Ops", "nurse1", "doctor1");
        // In g3, where nurse1 is listed first, a kick by doctor1 fails with 10007 in argument 3.
        JsHost.Result notOwner = call();
        mModule.kickGroupMember("g3", "nurse1", "", notOwner);
        assertEquals(10007, notOwner.arg(3));
        IMServer.renameGroup("g3", "Surgery");
        IMServer.quitGroup("g3", "doctor1");
        JsHost.idle();
        String[] names = {"imGroupMemberEnter", "imGroupMemberLeave", "imGroupCreated", "imGroupMemberInvited",
                "imGroupInfoChanged", "imGroupSelfQuit"};
        for (String name : names) {
            assertEquals(name, 1, mHost.events(name).size());
        }
        assertTrue(mHost.events("imGroupInfoChanged").get(0).getString("changeInfos").contains("Surgery"));
    }

    @Test
    public void userInfoReadsBackWhatWasSet() {
        login("doctor1");
        JsHost.Result set = call();
        mModule.setUserInfo("doctor1", "Dr. Li", "https://faces/li.png", set);
        assertEquals(true, set.arg(1));
        JsHost.Result get = call();
        mModule.getUserInfo("doctor1", get);
        JsonObject user = json(get.arg(2)).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("Dr. Li", user.get("nickName").getAsString());
        assertEquals("https://faces/li.png", user.get("faceUrl").getAsString());
    }

    @Test
    public void incomingMessagesReceiptsAndRevokesReachJs() {
        login("doctor1");
        String msgId = IMServer.postGroupText("g1", "nurse1", "news");
        IMServer.sendReadReceipt("nurse1");
        IMServer.revokeMessage(msgId);
        JsHost.idle();
        JsonObject message = json(mHost.events("imAndroidReceiveMessage").get(0).getString("message")).getAsJsonObject();
        assertEquals(msgId, message.get("msgID").getAsString());
        assertEquals("news", message.getAsJsonObject("elem").get("text").getAsString());
        assertTrue(mHost.events("imAndroidReadReceipt").get(0).getString("receipt").contains("nurse1"));
        assertEquals(msgId, mHost.events("imAndroidRevoked").get(0).getString("msgID"));
    }

    /**
     * Sets the brand, clears the stored token and registers push. It then polls up to 100 times,
     * draining JsHost and sleeping 10 ms each round, which is about one second, and returns the
     * token or null if none arrived.
     */
    private String pushTokenFor(String brand) throws InterruptedException {
        ShadowBuild.setBrand(brand);
        ImManager.getInstance().setOfflinePushToken(null);
        mModule.registerOfflinePush("2882303761", "key", 7);
        for (int i = 0; i < 100 && ImManager.getInstance().getOfflinePushToken() == null; i++) {
            JsHost.idle();
            Thread.sleep(10);
        }
        return ImManager.getInstance().getOfflinePushToken();
    }

    @Test
    public void offlinePushTokenReachesTheConfigAfterLogin() throws InterruptedException {
        // These four brands are expected to yield a token, while vivo and Pixel are not, within
        // the poll window.
        for (String brand : new String[]{"Redmi", "HONOR", "Meizu", "OPPO"}) {
            assertNotNull(brand, pushTokenFor(brand));
        }
        assertNull(pushTokenFor("vivo"));
        assertNull(pushTokenFor("Pixel"));

        // The Intent copy constructor keeps feedback's extras, so the second broadcast also
        // carries error code 2, along with an empty token. Neither a nonzero code nor an empty
        // token is expected to set the token, which pushTokenFor("Pixel") left null.
        Intent feedback = new Intent("com.tencent.android.tpush.action.FEEDBACK");
        mApp.sendBroadcast(feedback.putExtra("other_push_token", "t-1").putExtra("TPUSH.ERRORCODE", 2));
        mApp.sendBroadcast(new Intent(feedback).putExtra("other_push_token", ""));
        JsHost.idle();
        assertNull(ImManager.getInstance().getOfflinePushToken());
        // With code 0 and token t-1, the token is expected to be stored.
        mApp.sendBroadcast(new Intent(feedback).putExtra("other_push_token", "t-1").putExtra("TPUSH.ERRORCODE", 0));
        JsHost.idle();
        assertEquals("t-1", ImManager.getInstance().getOfflinePushToken());

        // A login after registration is expected to hand the server a push config with business id
        // 7, as given to registerOfflinePush, and token t-1.
        login("doctor1");
        V2TIMOfflinePushConfig config = IMServer.getOfflinePushConfig();
        assertEquals(7, config.getBusinessID());
        assertEquals("t-1", config.getToken());

        // changePush(1) is expected to put the server-side state into the background, and
        // changePush(0) back into the foreground.
        mModule.changePush(1);
        JsHost.idle();
        assertTrue(IMServer.isBackground());
        mModule.changePush(0);
        JsHost.idle();
        assertFalse(IMServer.isBackground());
    }
}
