// In-process stand-in for the IM cloud SDK (RongCloud IMLib), written from the app's calls:
// init, connect with a token, the connection status listener, chat rooms (join, quit) and the
// receive listener. There is no network: the cloud side is ImCloud in this package, which the
// server stand-in uses to issue tokens and push messages. Every callback and every delivered
// message runs on the main thread.
package io.rong.imlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

import io.rong.imlib.model.Message;

/**
 * IM 客户端。应用进程里只有一个实例，由 {@link ImCloud} 充当云端。
 */
public class RongIMClient {
    private static RongIMClient instance;
    private static OnReceiveMessageListener receiveListener;
    private static ConnectionStatusListener statusListener;

    /** 以下状态都在 ImCloud.LOCK 下读写 */
    ConnectionStatusListener.ConnectionStatus status = ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
    /** 当前连接的用户，未连接时为 null */
    String userId;
    /** 每次连接或被踢下线加一，旧连接上排队的回调和消息作废 */
    int session;
    /** 已加入的聊天室 */
    final Set<String> chatRooms = new HashSet<String>();

    private RongIMClient() {
    }

    /** 当前的客户端，应用尚未用到 IM 时为 null */
    static RongIMClient current() {
        return instance;
    }

    /**
     * 应用启动时调用：换一个新的客户端，旧的连接、聊天室和监听都不再有效。
     */
    public static void init(Context context) {
        synchronized (ImCloud.LOCK) {
            instance = new RongIMClient();
            receiveListener = null;
            statusListener = null;
        }
    }

    public static RongIMClient getInstance() {
        synchronized (ImCloud.LOCK) {
            if (instance == null) {
                instance = new RongIMClient();
            }
            return instance;
        }
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        synchronized (ImCloud.LOCK) {
            receiveListener = listener;
        }
    }

    public static void setConnectionStatusListener(ConnectionStatusListener listener) {
        synchronized (ImCloud.LOCK) {
            statusListener = listener;
        }
    }

    /**
     * 用服务端签发的 token 连接。成功回调 onSuccess(userId)，token 无效回调 onTokenIncorrect()。
     * 连接上以后，离线期间发给该用户的系统消息依次送达。
     */
    public static void connect(final String token, final ConnectCallback callback) {
        final RongIMClient client = getInstance();
        final String uid = ImCloud.userOfToken(token);
        if (uid == null) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onTokenIncorrect();
                    }
                }
            });
            return;
        }
        final int connectSession;
        synchronized (ImCloud.LOCK) {
            client.session++;
            connectSession = client.session;
            client.userId = null;
            client.chatRooms.clear();
            client.status = ConnectionStatusListener.ConnectionStatus.CONNECTING;
        }
        client.notifyStatus(connectSession, ConnectionStatusListener.ConnectionStatus.CONNECTING);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                synchronized (ImCloud.LOCK) {
                    if (client.session != connectSession) {
                        return;
                    }
                    client.userId = uid;
                    client.status = ConnectionStatusListener.ConnectionStatus.CONNECTED;
                }
                ConnectionStatusListener listener = statusListener;
                if (listener != null) {
                    listener.onChanged(ConnectionStatusListener.ConnectionStatus.CONNECTED);
                }
                if (callback != null) {
                    callback.onSuccess(uid);
                }
                ImCloud.deliverOffline(client, connectSession, uid);
            }
        });
    }

    public ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        synchronized (ImCloud.LOCK) {
            return status;
        }
    }

    /**
     * 加入聊天室。defMessageCount 为加入时拉取的最近消息条数：-1 不拉取，0 拉取 10 条，最多 50 条。
     */
    public void joinChatRoom(final String roomId, int defMessageCount, final OperationCallback callback) {
        final ErrorCode error;
        final int joinSession;
        synchronized (ImCloud.LOCK) {
            joinSession = session;
            error = roomError(roomId);
            if (error == null) {
                chatRooms.add(roomId);
            }
        }
        answer(callback, error);
        if (error == null && defMessageCount >= 0) {
            ImCloud.deliverRoomHistory(this, joinSession, roomId, defMessageCount == 0 ? 10 : Math.min(defMessageCount, 50));
        }
    }

    /**
     * 退出聊天室。未连接时失败；不在该聊天室时视为已退出。
     */
    public void quitChatRoom(String roomId, final OperationCallback callback) {
        final ErrorCode error;
        synchronized (ImCloud.LOCK) {
            error = roomError(roomId);
            if (error == null) {
                chatRooms.remove(roomId);
            }
        }
        answer(callback, error);
    }

    /** 加入、退出聊天室前的检查（持有 ImCloud.LOCK 时调用）：没有房间号或未连接时的错误，可以时为 null */
    private ErrorCode roomError(String roomId) {
        if (roomId == null || roomId.length() == 0) {
            return ErrorCode.INVALID_PARAMETER;
        }
        return status != ConnectionStatusListener.ConnectionStatus.CONNECTED ? ErrorCode.NOT_CONNECTED : null;
    }

    /** 在主线程上回调结果：error 为 null 时成功 */
    private static void answer(final OperationCallback callback, final ErrorCode error) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (error == null) {
                    callback.onSuccess();
                } else {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * 云端的入口：把一条消息交给接收监听（在主线程上，且仅当这次连接仍然有效）。
     */
    void deliver(final int deliverSession, final Message message, final int left, final String roomId) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                OnReceiveMessageListener listener;
                synchronized (ImCloud.LOCK) {
                    if (session != deliverSession
                            || status != ConnectionStatusListener.ConnectionStatus.CONNECTED
                            || (roomId != null && !chatRooms.contains(roomId))) {
                        return;
                    }
                    listener = receiveListener;
                }
                if (listener != null) {
                    listener.onReceived(message, left);
                }
            }
        });
    }

    /**
     * 云端的入口：同一用户在别处连接，本客户端被踢下线。
     */
    void kick() {
        final int kickSession;
        synchronized (ImCloud.LOCK) {
            session++;
            kickSession = session;
            userId = null;
            chatRooms.clear();
            status = ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT;
        }
        notifyStatus(kickSession, ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT);
    }

    private void notifyStatus(final int statusSession, final ConnectionStatusListener.ConnectionStatus newStatus) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                ConnectionStatusListener listener;
                synchronized (ImCloud.LOCK) {
                    if (session != statusSession) {
                        return;
                    }
                    listener = statusListener;
                }
                if (listener != null) {
                    listener.onChanged(newStatus);
                }
            }
        });
    }

    static void runOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * 连接回调。
     */
    public static abstract class ConnectCallback {
        public abstract void onSuccess(String userId);

        /**
         * connect in this stub never calls onError: a token the stub does not know gets
         * onTokenIncorrect, and any other token always connects. The real IMLib also calls onError
         * when connecting fails for other reasons.
         */
        public abstract void onError(ErrorCode errorCode);

        public abstract void onTokenIncorrect();
    }

    /**
     * 操作回调（加入、退出聊天室）。
     */
    public static abstract class OperationCallback {
        public abstract void onSuccess();

        public abstract void onError(ErrorCode errorCode);
    }

    /**
     * 连接状态监听。
     */
    public interface ConnectionStatusListener {
        void onChanged(ConnectionStatus status);

        /**
         * Only four statuses exist in this stub, and only CONNECTING, CONNECTED and
         * KICKED_OFFLINE_BY_OTHER_CLIENT are ever sent to the listener. The real IMLib enum has
         * more values, such as NETWORK_UNAVAILABLE, so code tested only against this one may not
         * handle every real status.
         */
        enum ConnectionStatus {
            CONNECTING,
            CONNECTED,
            DISCONNECTED,
            /** 同一账号在其他设备连接，本设备被踢下线 */
            KICKED_OFFLINE_BY_OTHER_CLIENT
        }
    }

    /**
     * 消息接收监听。left 为这一批里还剩多少条未送达。
     */
    public interface OnReceiveMessageListener {
        boolean onReceived(Message message, int left);
    }

    /**
     * 操作失败的原因。
     */
    public enum ErrorCode {
        /** 参数错误（例如聊天室 id 为空） */
        INVALID_PARAMETER,
        /** 尚未连接 */
        NOT_CONNECTED
    }
}
