/*
 * Manages XMPP multi-user chat rooms that serve as groups. It lists hosted rooms, reads owners,
 * members and room names, creates a configured members-only room, renames rooms, and grants or
 * revokes membership. Each room found or created is registered with CMMessageManager under its
 * group id. The member, rename, invite, exit and kick calls then fetch the MultiUserChat from that
 * registry instead of building a new one. A single lazily built instance keeps the connection
 * taken from XMPPConnectionManager at construction, and destroy drops both. Creating a group runs
 * in order: create the room, submit its configuration, register it, then post a create-group
 * notice into it.
 */
package com.selrilin.sdk.manager;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.extentions.MemberUpdatedMessageExtention;
import com.selrilin.sdk.utils.CMChatConstant;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.SdkUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;
import org.json.JSONException;

/**
 * 群相关管理类
 */
public class CMGroupManager {

    public enum Type {
        TYPE_CREATEGROUP, TYPE_KICKMEMBER, TYPE_ADDMEMBER, TYPE_EXITGROUP, TYPE_OTHER;

        /**
         * Any name that is not an exact constant name gives TYPE_OTHER, including null, because
         * the catch also takes valueOf's NullPointerException; e.g. "TYPE_ADDMEMBER" gives
         * TYPE_ADDMEMBER, while "addmember" gives TYPE_OTHER.
         */
        public static Type fromString(String name) {
            try {
                return Type.valueOf(name);
            } catch (Exception ex) {
                return TYPE_OTHER;
            }
        }
    }

    /**
     * Used both as the member-count limit checked in createGroup and as the
     * muc#roomconfig_maxusers value that setForm sends to the server.
     */
    private static final int DEFAULT_MAX_USERS = 100;

    private static CMGroupManager instance = null;
    private MyLogger logger = MyLogger.getLogger("CMGroupManager");

    /**
     * Lazily builds the shared instance on first call; code outside the package reaches it through
     * CMIMHelper.getCmGroupManager.
     */
    protected static CMGroupManager getInstance() {
        if (instance == null)
            instance = new CMGroupManager();
        return instance;
    }

    private CMGroupManager() {
    }

    /**
     * After this, the next getInstance builds a new manager, which reads the connection from
     * XMPPConnectionManager again.
     */
    public void destroy() {
        instance = null;
        connection = null;
    }

    /**
     * Field initializers run inside the private constructor, so the connection is read once per
     * instance and a replaced connection is seen only after destroy and a fresh getInstance.
     */
    private XMPPConnection connection = XMPPConnectionManager.getInstance()
            .getConnection();

    /**
     * Turns each hosted room of the conference service into a CMGroup whose id
     * getAddressFromString derives from the room JID. Any exception discards the partly built list
     * and reports onFailed. The listener is called synchronously on the caller's thread.
     */
    public void getGroupListFromServer(final CMChatListener.OnGroupListener listener) {
        List<CMGroup> groupList = new ArrayList<CMGroup>();
        try {
            Collection<HostedRoom> rooms = MultiUserChat
                    .getHostedRooms(connection, CMChatConfig.ServerConfig.xmppConferenceServiceName);
            for (Iterator<HostedRoom> iterator = rooms
                    .iterator(); iterator.hasNext(); ) {
                HostedRoom room = iterator.next();
                logger.e("群：" + room.getName());
                CMGroup group = new CMGroup(SdkUtils.getAddressFromString(
                        room.getJid(), true), room.getName());
                MultiUserChat muc = new MultiUserChat(connection,
                        room.getJid());
                // This registration is what lets the member, rename, invite and exit methods find
                // rooms that were only listed, not created, in this session.
                CMMessageManager.getInstance().addMUC(group.getGroupId(), muc);
                groupList.add(group);
            }
        } catch (Exception e) {
            e.printStackTrace();
            listener.onFailed("获取群列表失败");
            return;
        }

        listener.onSuccess(groupList);
    }

    //获取群成员
    public ArrayList<CMMember> getGroupMembersfromServer(String groupId) {
        // Owners come first, then the members from getMemberListfromServer. A failed member query
        // only leaves the owners, while an exception in the owner part returns null.
        MultiUserChat muc = CMMessageManager.getInstance().getMUCByGroupId(
                groupId);
        ArrayList<CMMember> members = new ArrayList<>();
        try {

            Collection<Affiliate> ownerCollec = muc.getOwners();
            for (Iterator<Affiliate> iterator = ownerCollec.iterator(); iterator
                    .hasNext(); ) {
                Affiliate affiliate = iterator.next();
                String id = SdkUtils.getAddressFromString(affiliate.getJid(),
                        false);
                String id_nick = affiliate.getNick();
                if (id_nick != null) {
                    // Affiliate nicknames are stored as "id nickname", the form createGroup and
                    // setForm write, so the text after the first space is the display name. For
                    // example, "alice Ally Smith" gives "Ally Smith"; a nickname with no space, or
                    // no nickname, gives null.
                    int index = id_nick.indexOf(" ");
                    if (index != -1) {
                        members.add(new CMMember(id, id_nick.substring(
                                index + 1, id_nick.length())));
                    } else {
                        members.add(new CMMember(id, null));
                    }
                } else {
                    members.add(new CMMember(id, null));
                }
            }

            ArrayList<CMMember> memberList = getMemberListfromServer(muc);
            if (memberList != null) {
                members.addAll(memberList);
            }
            return members;
        } catch (Exception e) {
            logger.e("群id：" + groupId);
            e.printStackTrace();
        }
        return null;
    }

    //获取群名
    public String getGroupNamefromServer(String groupId) {
        // Tries the room name, then the subject, then the description, moving on when a value is
        // null or empty. Returns null if the room-info lookup throws. It uses the connection
        // fetched now from XMPPConnectionManager, not the stored field.
        String name = null;
        RoomInfo info;
        try {
            info = MultiUserChat.getRoomInfo(XMPPConnectionManager
                    .getInstance().getConnection(), SdkUtils
                    .getJidWithServiceName(groupId, true));
            name = info.getRoomName();
            if (name == null || name.equals("")) {
                name = info.getSubject();
                if (name == null || name.equals("")) {
                    name = info.getDescription();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    //群名修改
    public void changeGroupName(String groupId, String newGroupName)
            throws Exception {
        if (groupId == null) {
            throw new NullPointerException();
        }
        MultiUserChat muc = CMMessageManager.getInstance().getMUCByGroupId(
                groupId);
        newGroupName = SdkUtils.checkGroupName(newGroupName);
        muc.changeGroupName(groupId, newGroupName);
    }

    /**
     * Sends a groupchat message addressed to the room JID carrying a
     * MemberUpdatedMessageExtention. Only TYPE_CREATEGROUP fills the body, group name and member
     * list; other types carry just the type and group id. Send failures are printed and swallowed,
     * so createGroup still returns its group.
     */
    private void sendMemberUpdateMessage(MultiUserChat muc, CMGroup group,
                                         Type type, ArrayList<String> ids) {
        try {
            Message msg = new Message(SdkUtils.getJidWithServiceName(
                    group.getGroupId(), true), Message.Type.groupchat);
            MemberUpdatedMessageExtention msgExtension = new MemberUpdatedMessageExtention(
                    type);
            msgExtension.setGroupId(group.getGroupId());
            switch (type) {
                case TYPE_CREATEGROUP:
                    msg.setBody("create group");
                    msgExtension.setGroupName(group.getGroupName());
                    msgExtension.setMembers(group.getMembers());
                    break;
            }
            msg.addExtension(msgExtension);
            muc.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Parses affiliates the same way as the owner loop in getGroupMembersfromServer. Returns null
     * for a null room or any failure, which that caller treats as no members.
     */
    private ArrayList<CMMember> getMemberListfromServer(MultiUserChat muc) {
        if (muc == null) {
            return null;
        }
        try {
            Collection<Affiliate> memberCollec = muc.getMembers();
            ArrayList<CMMember> memberList = new ArrayList<>();
            for (Iterator<Affiliate> iterator = memberCollec.iterator(); iterator
                    .hasNext(); ) {
                Affiliate affiliate = iterator.next();
                String id = SdkUtils.getAddressFromString(affiliate.getJid(),
                        false);
                String id_nick = affiliate.getNick();
                if (id_nick != null) {
                    int index = id_nick.indexOf(" ");
                    if (index != -1) {
                        memberList.add(new CMMember(id, id_nick.substring(index + 1, id_nick.length())));
                    } else {
                        memberList.add(new CMMember(id, null));
                    }
                } else {
                    memberList.add(new CMMember(id, null));
                }
            }
            return memberList;

        } catch (Exception e) {
            logger.e("muc群id：" + muc.getRoom());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 创建群
     *
     * @param groupName     群名
     * @param describe      群描述
     * @param ownerNickname 我在本群的昵称
     * @param memberNickMap 群成员相关信息：id、昵称
     * @return CMGroup类实例
     */
    public CMGroup createGroup(String groupName, String describe,
                               String ownerNickname, HashMap<String, String> memberNickMap)
            throws Exception {

        // Rejects a missing connection, name or member map before any server traffic.
        if (connection == null || groupName == null || memberNickMap == null) {
            throw new NullPointerException();
        }

        groupName = SdkUtils.checkGroupName(groupName);
        if (!SdkUtils.checkNickName(ownerNickname)) {
            throw new RuntimeException(CMChatConstant.ErrorDesc.ERROR_GROUP_OWNERNICK_ILLEGAL);
        }
        // checkNickName sees the untrimmed value, and only the stored nickname is trimmed.
        ownerNickname = ownerNickname.trim();

        // Entry count must be 2 to 99 inclusive; 2 passes and 100 is rejected. The count may
        // include the creator's own id, which setForm drops.
        int size = memberNickMap.entrySet().size();
        if (size <= 1) {
            throw new RuntimeException(CMChatConstant.ErrorDesc.ERROR_GROUP_ATLEAST_TWO_MEMBERS);
        } else if (size >= DEFAULT_MAX_USERS) {
            throw new RuntimeException("群成员个数超过最大个数"
                    + DEFAULT_MAX_USERS);
        }
        // The creator's own id, used in the owner's room nickname and, inside setForm, to leave
        // the creator out of the member entries.
        String id = SdkUtils.getAddressFromString(SdkUtils.myJid, false);
        // The room address doubles as the group id that is registered and returned, e.g. "an"
        // followed by 123456 gives "an123456".
        String groupAddress = "an"
                + System.currentTimeMillis();
        MultiUserChat muc = new MultiUserChat(connection,
                SdkUtils.getJidWithServiceName(groupAddress, true));
        List<CMMember> cmMemberList = null;
        boolean created = false;
        try {
            // The owner joins as "id nickname", the form getGroupMembersfromServer splits on the
            // first space. created is set only after this succeeds, so cleanup never touches a
            // room that was not made.
            muc.create(id + " " + ownerNickname);
            created = true;
            cmMemberList = setForm(muc, groupName, describe, memberNickMap,
                    DEFAULT_MAX_USERS);

            CMMessageManager.getInstance().addMUC(groupAddress, muc);
            CMGroup group = new CMGroup(groupAddress, groupName);
            // The map holds at least two distinct keys and at most one of them can be the
            // creator's id, so setForm returns a non-null list here. The creator is placed first.
            cmMemberList.add(0, new CMMember(id, ownerNickname));

            group.setMembers(cmMemberList);
            sendMemberUpdateMessage(muc, group, Type.TYPE_CREATEGROUP, null);

            return group;
        } catch (Exception e) {
            // Cleanup runs once the room was created. Cancel and destroy are tried independently,
            // and the original exception is always rethrown.
            if (created) {// 失败创建需要销毁房间
                try {
                    muc.sendConfigurationForm(new Form("cancel"));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                try {
                    muc.destroy("create error", null);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            throw e;
        }
    }

    /**
     * 退出群
     *
     * @param groupId 群ID
     */
    public void exitGroup(String groupId) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        // Fails with NotConnectedException when the manager has been destroyed or the connection
        // is down or unauthenticated, before any room lookup.
        if (connection == null || !connection.isConnected()
                || !connection.isAuthenticated()) {
            throw new SmackException.NotConnectedException();
        }

        MultiUserChat muc = CMMessageManager.getInstance().getMUCByGroupId(
                groupId);
        // Membership is revoked for the full own JID before the local room is dropped; if revoking
        // throws, the room stays registered.
        muc.revokeMembership(SdkUtils.myJid);
        CMMessageManager.getInstance().removeMUC(groupId);
    }

    /**
     * Each entry is checked as the loop runs, and the first bad id or nickname throws a
     * not_allowed error before grantMembership, so a rejected map grants nobody. The returned list
     * follows HashMap iteration order and holds trimmed, unescaped nicknames.
     */
    public List<CMMember> inviteMembersToGroup(String groupId, HashMap<String, String> memberNickMap)
            throws SmackException.NoResponseException, XMPPException.XMPPErrorException,
            SmackException.NotConnectedException {

        List<CMMember> memberList = new ArrayList<>();

        MultiUserChat muc = CMMessageManager.getInstance().getMUCByGroupId(
                groupId);
        ArrayList<String> jidList = new ArrayList<>();
        Iterator<Map.Entry<String, String>> iter = memberNickMap.entrySet()
                .iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            String id = entry.getKey();
            String nickname = entry.getValue();
            if (!SdkUtils.checkUserName(id)
                    || !SdkUtils.checkNickName(nickname)) {
                throw new XMPPException.XMPPErrorException(new XMPPError(
                        XMPPError.Condition.not_allowed, "用户名或昵称不合法"));
            }
            nickname = nickname.trim();
            // The resource part is "id nickname" with the nickname XML-escaped; e.g. id bob with
            // nickname "Bob & Co" gives resource "bob Bob &amp; Co".
            String jid = SdkUtils.getJidWithServiceName(id, false) + "/" + id
                    + " " + StringUtils.escapeForXML(nickname);
            jidList.add(jid);
            memberList.add(new CMMember(id, nickname));
        }

        // One request grants membership to every collected JID.
        muc.grantMembership(jidList);
        return memberList;
    }

    private void kickMemberFromGroup(String groupId, String kickedId)
            throws SmackException.NoResponseException, XMPPException.XMPPErrorException,
            SmackException.NotConnectedException {
        MultiUserChat muc = CMMessageManager.getInstance().getMUCByGroupId(
                groupId);
        // Revokes membership for the JID that getJidWithServiceName builds from kickedId with
        // false.
        muc.revokeMembership(SdkUtils.getJidWithServiceName(kickedId, false));

        ArrayList<String> kickedList = new ArrayList<>();
        kickedList.add(kickedId);
    }

    /**
     * Gets the new room's configuration form and prefills the default of every non-hidden field
     * that has a variable. It then overrides those defaults with the member list and room policy
     * and submits the result. Returns a CMMember for each entry other than the creator, or null
     * when no such entry exists.
     */
    private List<CMMember> setForm(MultiUserChat muc, String subject,
                                   String describe, HashMap<String, String> memberNickMap,
                                   int maxNumbers) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException, JSONException {
        Form form = muc.getConfigurationForm();
        Form submitForm = form.createAnswerForm();
        List<FormField> fields = form.getFields();
        for (FormField field : fields) {
            if (!"hidden".equals(field.getType())
                    && field.getVariable() != null) {
                // Sets the default value as the answer
                submitForm.setDefaultAnswer(field.getVariable());
            }
        }
        List<String> jidList = new ArrayList<String>();
        List<CMMember> cmMemberList = null;
        String myid = SdkUtils.getAddressFromString(SdkUtils.myJid, false);
        Iterator<Map.Entry<String, String>> iter = memberNickMap.entrySet()
                .iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            String id = entry.getKey();
            String nickname = entry.getValue();
            if (!SdkUtils.checkUserName(id)
                    || !SdkUtils.checkNickName(nickname)) {
                throw new XMPPException.XMPPErrorException(new XMPPError(
                        XMPPError.Condition.not_allowed, CMChatConstant.ErrorDesc.ERROR_GROUP_MEMBER_ILLEGAL));
            }
            // The creator already owns the room through create, so only the other entries become
            // listed members and returned CMMembers.
            if (!id.equals(myid)) {
                nickname = nickname.trim();
                String jid = SdkUtils.getJidWithServiceName(id, false) + "/" + id
                        + " " + nickname;
                jidList.add(jid);
                if (cmMemberList == null) {
                    cmMemberList = new ArrayList<>();
                }
                cmMemberList.add(new CMMember(id, nickname));
            }

        }
        // Listing the member JIDs in the configuration means a members-only room admits them
        // without separate grants.
        submitForm.setAnswer("muc#roomconfig_roommembers", jidList);

        submitForm.setAnswer("muc#roomconfig_roomname", subject);
        if (describe != null) {
            submitForm.setAnswer("muc#roomconfig_roomdesc", describe);
        }
        submitForm.setAnswer("muc#roomconfig_moderatedroom", false);// 如何设为ture，每个人都是观察者
        submitForm.setAnswer("muc#roomconfig_persistentroom", true);
        // Together with publicroom false, only affiliated members may enter the room.
        submitForm.setAnswer("muc#roomconfig_membersonly", true);
        submitForm.setAnswer("muc#roomconfig_allowinvites", true);
        submitForm.setAnswer("muc#roomconfig_publicroom", false);
        submitForm.setAnswer("muc#roomconfig_isdiscussionroom", true);
        submitForm.setAnswer("muc#roomconfig_changesubject", true);
        submitForm.setAnswer("muc#roomconfig_enablelogging", true);
        submitForm.setAnswer("x-muc#roomconfig_canchangenick", false);
        submitForm.setAnswer("x-muc#roomconfig_registration", false);

        List<String> whoisList = new ArrayList<String>();
        whoisList.add("anyone");
        // With "anyone", every occupant can see the real JIDs of the others.
        submitForm.setAnswer("muc#roomconfig_whois", whoisList);

        List<String> maxUsersList = new ArrayList<String>();
        // The limit is sent as a one-element string list, e.g. 100 becomes ["100"].
        maxUsersList.add(maxNumbers + "");
        submitForm.setAnswer("muc#roomconfig_maxusers", maxUsersList);
        muc.sendConfigurationForm(submitForm);
        return cmMemberList;
    }
}
