package com.zendavel.qsyncpro.teamfolder;

import android.content.Context;
import android.os.AsyncTask;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.filestation.AdInfoResponse;
import com.zendavel.qsyncpro.filestation.CgiResult;
import com.zendavel.qsyncpro.filestation.ShareMemberInfo;
import com.zendavel.qsyncpro.jsonTypeRef.qbox_get_user_list;
import com.zendavel.qsyncpro.jsonTypeRef.qbox_team_folder;
import com.zendavel.qsyncpro.operation.OperationTaskInitInfo;
import com.zendavel.qsyncpro.transferstatus.SessionManager;

import java.util.ArrayList;

/**
 * Runs one team-folder request to the NAS off the UI thread: execute(ActionCode). The callback
 * hears onPreparing before it, then onCompleted with the result, or onCancelled.
 * <p>
 * The result is 0 when the NAS did it (its status 1), else the NAS's status (for instance -17:
 * the folder is not there) or RESULT_FAILED when the request failed. What each action reads of
 * the parameter:
 * - GET_TEAM_FOLDER_LIST: event type, lower, upper (both included);
 * - ACCEPT_TEAM_FOLDER: event id, share id, display name; DENY / LEAVE: event id, share id;
 *   REMOVE_LOG: event id; UNSHARE_TEAM_FOLDER: share id;
 * - GET_SHARE_FOLDER_INFO, IS_SHARE_FOLDER_CAN_SHARE, UNSHARE_TEAM_FOLDER_BY_DIR: folder path;
 * - GET_USER_LIST: user type, lower, upper, netbios, domain, filter;
 * - SHARE_TO: folder path, user number and list; GET_SHARE_MEMBER_LIST: share id and what GET_USER_LIST
 *   reads; SET_SHARE_MEMBER_LIST: share id, member list.
 * The position of the parameter comes back in the result's info, with its folder path.
 */
public class TeamFolderOperationAsyncTask extends AsyncTask<TeamFolderOperationTaskDefineValue.ActionCode, Void, TeamFolderOperationTaskResult> {
    private static final String TAG = "TeamFolderOperationAsyncTask - ";
    /** The result when the request failed without a status of the NAS. */
    public static final int RESULT_FAILED = -1;
    /** The NAS's status of a folder that is not there. */
    public static final int RESULT_FOLDER_NOT_FOUND = -17;
    private static final int TIMEOUT = 30000;

    private final OperationTaskInitInfo mInitInfo;
    private final TeamFolderOperationTaskParam mParam;
    private final TeamFolderOperationTaskCallback mCallback;
    private final QBW_CommandResultController mCommandResult = new QBW_CommandResultController();
    private final ObjectMapper mMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public TeamFolderOperationAsyncTask(OperationTaskInitInfo initInfo, TeamFolderOperationTaskParam param, TeamFolderOperationTaskCallback callback) {
        mInitInfo = initInfo;
        mParam = param != null ? param : new TeamFolderOperationTaskParam.Builder().build();
        mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        if (mCallback != null) {
            mCallback.onPreparing();
        }
    }

    @Override
    protected TeamFolderOperationTaskResult doInBackground(TeamFolderOperationTaskDefineValue.ActionCode... actionCodes) {
        TeamFolderOperationTaskDefineValue.ActionCode actionCode = actionCodes[0];
        TeamFolderInfo info = new TeamFolderInfo();
        info.setFolderPath(mParam.getFolderPath());
        info.setPosition(mParam.getPosition());
        int result;
        try {
            QCL_Session session = SessionManager.getSingletonObject().acquireSession(mInitInfo.getServer(), mCommandResult);
            if (session == null || session.getSid() == null || session.getSid().isEmpty()) {
                DebugLog.log(TAG + actionCode + ": no session, error " + mCommandResult.getErrorCode());
                result = RESULT_FAILED;
            } else {
                result = run(actionCode, session, info);
            }
        } catch (Exception e) {
            DebugLog.log(e);
            result = RESULT_FAILED;
        }
        return new TeamFolderOperationTaskResult(actionCode, result, info);
    }

    @Override
    protected void onCancelled() {
        mCommandResult.cancel();
        if (mCallback != null) {
            mCallback.onCancelled();
        }
    }

    @Override
    protected void onPostExecute(TeamFolderOperationTaskResult result) {
        if (mCallback != null) {
            mCallback.onCompleted(result);
        }
    }

    /** Sends the action's request(s) and fills info; the action's result. */
    private int run(TeamFolderOperationTaskDefineValue.ActionCode actionCode, QCL_Session session, TeamFolderInfo info) throws Exception {
        Context context = mInitInfo.getContext();
        QCL_Server server = session.getServer() != null ? session.getServer() : mInitInfo.getServer();
        CgiResult cgi = new CgiResult(context);
        String host = session.getServerHost();
        String port = String.valueOf(session.getPortInt());
        String sid = session.getSid();
        switch (actionCode) {
            case GET_TEAM_FOLDER_LIST: {
                JsonNode reply = read(ListController.getTeamFolderEventList(context, session, mParam.getEventType(), 0,
                        mParam.getLower(), mParam.getUpper(), mCommandResult));
                int status = status(reply);
                if (status != 1) {
                    return failure(status);
                }
                qbox_team_folder list = mMapper.treeToValue(reply, qbox_team_folder.class);
                info.setTotalCounts(list.getTotal());
                info.setTeamFolderList(new ArrayList<>(list.getData()));
                return 0;
            }
            case ACCEPT_TEAM_FOLDER: {
                JsonNode reply = read(cgi.acceptShare(host, port, sid, mParam.getEventId(), mParam.getDisplayName(),
                        mParam.getShareId(), server, TIMEOUT, mCommandResult));
                if (reply != null) {
                    info.setAcceptReturnInfo(mMapper.treeToValue(reply, TeamFolderInfo.AcceptReturnInfo.class));
                }
                return statusResult(reply);
            }
            case DENY_TEAM_FOLDER:
                return statusResult(read(cgi.denyShare(host, port, sid, mParam.getEventId(), mParam.getShareId(), server, TIMEOUT, mCommandResult)));
            case LEAVE_TEAM_FOLDER:
                return statusResult(read(cgi.leaveShare(host, port, sid, mParam.getEventId(), mParam.getShareId(), server, TIMEOUT, mCommandResult)));
            case REMOVE_LOG:
                return statusResult(read(cgi.removeEvent(host, port, sid, mParam.getEventId(), server, TIMEOUT, mCommandResult)));
            case UNSHARE_TEAM_FOLDER:
                return statusResult(read(cgi.unshare(host, port, sid, mParam.getShareId(), server, TIMEOUT, mCommandResult)));
            case UNSHARE_TEAM_FOLDER_BY_DIR: {
                int infoResult = getShareFolderInfo(cgi, host, port, sid, server, info);
                if (infoResult != 0) {
                    return infoResult;
                }
                String shareId = info.getShareFolderInfo().getShare_id();
                if (!isShared(shareId)) {
                    // Not shared: nothing to stop.
                    return 0;
                }
                return statusResult(read(cgi.unshare(host, port, sid, shareId, server, TIMEOUT, mCommandResult)));
            }
            case GET_SHARE_FOLDER_INFO:
                return getShareFolderInfo(cgi, host, port, sid, server, info);
            case IS_SHARE_FOLDER_CAN_SHARE: {
                // This check answers 0 when the folder may be shared, a negative reason otherwise.
                JsonNode reply = read(cgi.isFolderCanbeShare(host, port, sid, mParam.getFolderPath(), server, TIMEOUT, mCommandResult));
                if (reply == null || !reply.has("status")) {
                    return RESULT_FAILED;
                }
                int status = reply.path("status").asInt();
                if (status == RESULT_FOLDER_NOT_FOUND) {
                    return status;
                }
                info.setResponseStatus(status);
                return 0;
            }
            case GET_AD_INFO: {
                JsonNode reply = read(cgi.getAdInfo(host, port, sid, server, TIMEOUT, mCommandResult));
                int status = status(reply);
                if (status != 1) {
                    return failure(status);
                }
                info.setAdInfo(mMapper.treeToValue(reply, AdInfoResponse.class));
                return 0;
            }
            case GET_USER_LIST: {
                JsonNode reply = read(cgi.getUserList(host, port, sid, mParam.getUserType(), mParam.getLower(), mParam.getUpper(),
                        mParam.getNetbios(), mParam.getDomain(), mParam.getFilter(), server, TIMEOUT, mCommandResult));
                int status = status(reply);
                if (status != 1) {
                    return failure(status);
                }
                info.setUserListInfo(mMapper.treeToValue(reply, qbox_get_user_list.class));
                return 0;
            }
            case SHARE_TO: {
                return statusResult(read(cgi.shareTo(host, port, sid, mParam.getUserNumber(), mParam.getUserList(),
                        mParam.getFolderPath(), server, TIMEOUT, mCommandResult)));
            }
            case GET_SHARE_MEMBER_LIST: {
                JsonNode reply = read(cgi.getShareMember(host, port, sid, mParam.getShareId(), mParam.getLower(), mParam.getUpper(),
                        mParam.getUserType(), mParam.getNetbios(), mParam.getDomain(), mParam.getFilter(), server, TIMEOUT, mCommandResult));
                int status = status(reply);
                if (status != 1) {
                    return failure(status);
                }
                ArrayList<ShareMemberInfo> members = new ArrayList<>();
                for (JsonNode member : reply.path("user")) {
                    members.add(mMapper.treeToValue(member, ShareMemberInfo.class));
                }
                info.setShareMemberList(members);
                info.setTotalCounts(reply.path("total").asInt(members.size()));
                return 0;
            }
            case SET_SHARE_MEMBER_LIST: {
                ArrayList<ShareMemberInfo> members = mParam.getMemberList();
                return statusResult(read(cgi.setShareMember(host, port, sid, mParam.getShareId(), members.size(), members, server, TIMEOUT, mCommandResult)));
            }
            default:
                return RESULT_FAILED;
        }
    }

    /** The share of the parameter's folder into info; 0, -17 (no such folder) or a failure. */
    private int getShareFolderInfo(CgiResult cgi, String host, String port, String sid, QCL_Server server, TeamFolderInfo info) throws Exception {
        JsonNode reply = read(cgi.getShareInfo(host, port, sid, mParam.getFolderPath(), server, TIMEOUT, mCommandResult));
        int status = status(reply);
        if (status != 1) {
            return failure(status);
        }
        info.setShareFolderInfo(mMapper.treeToValue(reply, TeamFolderInfo.ShareFolderInfo.class));
        return 0;
    }

    /** A share id that names a share ("" and "---" do not). */
    private static boolean isShared(String shareId) {
        return shareId != null && !shareId.isEmpty() && !shareId.equals("---");
    }

    /** The reply as JSON; null when there is none or it is not JSON. */
    private JsonNode read(String reply) {
        if (reply == null || reply.trim().isEmpty()) {
            return null;
        }
        try {
            JsonNode node = mMapper.readTree(reply);
            return node != null && node.isObject() ? node : null;
        } catch (Exception e) {
            DebugLog.log(TAG + "not JSON: " + reply);
            return null;
        }
    }

    /** The NAS's status (1 done); 0 when there is no reply. */
    private static int status(JsonNode reply) {
        return reply == null ? 0 : reply.path("status").asInt(0);
    }

    /** 0 when the NAS did it (status 1), else the failure. */
    private int statusResult(JsonNode reply) {
        int status = status(reply);
        return status == 1 ? 0 : failure(status);
    }

    /** The NAS's status when it gave one that tells the failure, else RESULT_FAILED. */
    private int failure(int status) {
        if (status != 0 && status != 1) {
            return status;
        }
        return RESULT_FAILED;
    }
}
