/*
 * Runs one long-poll HTTP exchange for the push service over a Netty channel and decides what
 * follows each reply. On connect it writes a POST from buildPollRequest, carrying the saved ack
 * and the statistics XML. A 200 reply is parsed into PollMessage items and sent upstream in a
 * PollMessageEvent. The poll then either stops all services, continues on the same keep-alive
 * channel, or closes and reschedules. Non-200 codes, exceptions, idle timeouts and unexpected
 * closes all go through rePoll, which closes the channel, counts failures and arms the retry alarm
 * through the shared PollImpl.
 */
package com.lenovo.lsf.push.net.handler;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

import com.lenovo.lsf.push.db.PushDao;
import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;
import com.lenovo.lsf.push.service.PackageIntentHelper;
import com.lenovo.lsf.push.service.PollImpl;
import com.lenovo.lsf.push.service.PushService;
import com.lenovo.lsf.push.service.PushTicketImpl;
import com.lenovo.lsf.push.stat.AbstractData;
import com.lenovo.lsf.push.stat.StatisticsDataImpl;
import com.lenovo.lsf.push.stat.vo.AppUsage;
import com.lenovo.lsf.push.support.PushUtil;
import com.lenovo.lsf.push.support.PushWakeLock;
import com.lenovo.lsf.sdac.RegistrationState;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.WriteCompletionEvent;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.timeout.IdleStateAwareChannelHandler;
import org.jboss.netty.handler.timeout.IdleStateEvent;
import org.jboss.netty.util.CharsetUtil;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PollHandler extends IdleStateAwareChannelHandler
{
    private Context context;
    /**
     * Name of the private preferences file and key that hold the last RepID text from the server;
     * it is sent back as the ack query parameter on the next poll.
     */
    private final String prefsName = "lsf_sp";
    private final String ackKey = "ack";

    private PollImpl pollManager;

    /**
     * The first rePoll call sets this from 0 to 1, and nothing in this class sets it back. On this
     * handler instance only that first call closes the channel and schedules a retry; later calls
     * only log.
     */
    private final AtomicInteger repollGuard = new AtomicInteger(0);

    /**
     * The context must be a PushService, or the cast throws ClassCastException.
     */
    public PollHandler(Context context,PollImpl pollManager) {
        this.context=((PushService) context);
        this.pollManager = pollManager;
    }

    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
        LogDispatcher.log(context, LogLevel.INFO,
                "PollHandler.channelConnected", "Process ID:"
                + android.os.Process.myPid() + ",Thread ID:"
                + android.os.Process.myTid());

        // The request is built before the day count is raised below, so the first connect of the
        // day still sees a count of 0 and sends the single-poll parameters.
        HttpRequest request = buildPollRequest();
        ctx.getChannel().write(request);

        LogDispatcher.log(context, LogLevel.INFO,
                "PollHandler.channelConnected", "send poll request complete !!!");

        //update last_poll_time
        Settings.System.putLong(context.getContentResolver(), "last_poll_time",
                SystemClock.elapsedRealtime());
        pollManager.setDayPollCount(pollManager.getDayPollCount() + 1);
        // The stored feedback data is cleared once the request has been written, as the log line
        // reports it sent; this is skipped when the shared preferences object is null.
        if(AbstractData.mShared != null){
            AbstractData.mShared.edit().remove(AbstractData.FEEDBACK_DATA).commit();
            LogDispatcher.log(context, LogLevel.DEBUG,
                              "PollHandler.channelConnected", "data reported and clear mShared:" + AbstractData.mShared.getString(AbstractData.FEEDBACK_DATA,"null"));
        }
        AppUsage.setEndTime(context);
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
        LogDispatcher.log(context, LogLevel.INFO,
                "PollHandler.channelClosed", "Process ID:"
                + android.os.Process.myPid() + ",Thread ID:"
                + android.os.Process.myTid());

        LogDispatcher.log(context, LogLevel.INFO,
                "PollHandler.channelClosed", "channel closed !!!");

        // rePoll marks polling false before it closes the channel itself, so only a close that
        // happens while a poll is still active counts as a failure. The retry delay comes from the
        // retry alarm for the current fail count.
        if (pollManager.isPolling()) {
            LogDispatcher.log(context, LogLevel.INFO,
                    "PollHandler.channelClosed", "unexpected channel closed, begin to repoll !!!");

            rePoll(ctx, true, pollManager.getRetryAlarm().getRetryDelay(context, pollManager.getPollFailCount()));
        }
    }

    @Override
    public void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e) {
        LogDispatcher.log(context, LogLevel.INFO,
                "PollHandler.writeComplete", "Process ID:"
                + android.os.Process.myPid() + ",Thread ID:"
                + android.os.Process.myTid());

        LogDispatcher.log(context, LogLevel.INFO,
                "PollHandler.writeComplete", "write poll request complete begin to release wake lock!!!");

        // Releases the poll wake lock once the request has been written, so the device is not held
        // awake while waiting for the reply.
        PushWakeLock.release(context, "POLL_WAKE_LOCK");
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws IOException, XmlPullParserException {
        LogDispatcher.log(context, LogLevel.INFO,
                "PollHandler.messageReceived", "Process ID:"
                + android.os.Process.myPid() + ",Thread ID:"
                + android.os.Process.myTid());

        // A message that is not an HttpResponse is ignored, with no retry and no state change.
        HttpResponse response = (e.getMessage() instanceof HttpResponse) ? (HttpResponse) e.getMessage() : null;

        if(response == null) {
            LogDispatcher.log(context, LogLevel.INFO, "PollHandler.messageReceived", "HttpResponse is null");
            return;
        }

        int statusCode = response.getStatus().getCode();
        // A 401 raises the ticket flag and is then handled like any other non-200 status: a failed
        // poll retried after the retry alarm's delay.
        if (statusCode==401) {
            PushTicketImpl.serverFetchFlag=true;
        }

        if (statusCode != 200) {
            rePoll(ctx, true, pollManager.getRetryAlarm().getRetryDelay(context, pollManager.getPollFailCount()));
        } else {

            // The body is decoded as UTF-8, and parsing also stores any RepID as the next ack.
            ArrayList messages = parseMessages(response.getContent().toString(CharsetUtil.UTF_8));
            StatisticsDataImpl.getInstance().postDevice(context);

            // An empty reply lets the net monitor lengthen the keep-alive interval; channelIdle
            // shortens it again.
            if (messages.isEmpty()) {
                pollManager.getNetMonitor().increasePollKeepAliveInterval(context, ctx, pollManager.getTimerFactory());
            } else {
                // The raw response stays the event's message, and the parsed list rides along for
                // a later handler in the pipeline.
                PollMessageEvent event = new PollMessageEvent(ctx.getChannel(), response, ctx.getChannel()
                        .getRemoteAddress());
                event.setMessages(messages);
                ctx.sendUpstream(event);
            }

            boolean shouldCloseChannel = false;

            PushDao pushDao = new PushDao(context);
            boolean registrationEmpty=pushDao.isEmpty();

            // The checks run in order and the first match wins. A one-time poll or an empty
            // registration table closes everything. A realtime poll keeps polling and skips the
            // register-limit check. A register limit closes only when no retry is left or a result
            // has already arrived. Otherwise polling continues.
            if (pollManager.isPollActive()) {
                shouldCloseChannel = true;
                LogDispatcher.log(context, LogLevel.INFO,
                        "PollHandler.messageReceived", "onetime mode, begin to close channel");
            } else if (registrationEmpty){
                shouldCloseChannel = true;
                LogDispatcher.log(context, LogLevel.INFO,
                        "PollHandler.messageReceived", "registration is null, day one poll mode, begin to close channel");

            } else if(PushUtil.isRealtimePoll(context)) {
            	shouldCloseChannel = false;
            	LogDispatcher.log(context, LogLevel.INFO,
                        "PollHandler.messageReceived", "Realtime poll, ignore SDAC checking.");
            } else if (RegistrationState.isRegisterLimited(context)) {
                if (!RegistrationState.hasRegisterRetry(context)|| RegistrationState.isRegisterResultReceived(context)) {
                    shouldCloseChannel = true;
                    LogDispatcher.log(context, LogLevel.INFO,
                            "PollHandler.messageReceived", "SDAC register limit, begin to close channel");
                }
            }

            if (shouldCloseChannel) {
                LogDispatcher.log(context, LogLevel.INFO,
                        "PollHandler.messageReceived", "Send intent : ACTION_INTERNAL_STOP_ALL");
                Intent intent = PushService.buildServiceIntent(context, "com.lenovo.lsf.intent.internal.STOP_ALL_SERVICE");
                intent = PackageIntentHelper.withPackageName(context, intent);
                context.startService(intent);

            } else {
                LogDispatcher.log(context, LogLevel.INFO,
                        "PollHandler.messageReceived", "continue mode, begin to repoll");
                // With a keep-alive reply, the next request goes over the same open channel
                // without reconnecting. Otherwise the channel is closed and a new poll is
                // scheduled after 1 s, not counted as a failure.
                if ("keep-alive".equalsIgnoreCase(response.headers().get("Connection"))) {
                    // released again in writeComplete
                    PushWakeLock.acquire(context, "POLL_WAKE_LOCK", 30);

                    HttpRequest request = buildPollRequest();
                    ctx.getChannel().write(request);

                } else {
                    rePoll(ctx, false, 1000);
                }
            }

            // Every 200 reply clears the fail count, so the 168 limit in rePoll only counts
            // failures since the last successful reply.
            pollManager.resetPollFailCount();

        }
    }

    @Override
    public void channelIdle(ChannelHandlerContext ctx, IdleStateEvent e) {
        LogDispatcher.log(context, LogLevel.INFO,
                "PollHandler.channelIdle", "Process ID:"
                + android.os.Process.myPid() + ",Thread ID:"
                + android.os.Process.myTid());

        LogDispatcher.log(context, LogLevel.INFO,
                "PollHandler.channelIdle", "IdleStateEvent:" + e.getState().name());

        // An idle timeout shortens the keep-alive interval, and the poll restarts after 10 s
        // without counting as a failure.
        pollManager.getNetMonitor().decreasePollKeepAliveInterval(context, ctx);

        rePoll(ctx, false, 10000);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        LogDispatcher.log(context, LogLevel.INFO,
                "PollHandler.exceptionCaught", "Process ID:"
                + android.os.Process.myPid() + ",Thread ID:"
                + android.os.Process.myTid());

        LogDispatcher.log(context, LogLevel.INFO,
                "PollHandler.exceptionCaught", "Exception:" + e.getCause().getMessage());

        e.getCause().printStackTrace();

        // writeComplete may never run after an error, so the wake lock is released here before
        // retrying.
        PushWakeLock.release(context, "POLL_WAKE_LOCK");

        rePoll(ctx, true, pollManager.getRetryAlarm().getRetryDelay(context, pollManager.getPollFailCount()));
    }

    /**
     * The URL carries the saved ack plus min and max values, and the body is the statistics XML.
     * Example: with a day count of 0 and no saved ack, the URL ends in
     * &ack=R1:0&min=0&max=30&singlepoll=true. Later polls send min=300, with max set to the net
     * monitor's current keep-alive value.
     */
    public HttpRequest buildPollRequest() {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String ack = prefs.getString(ackKey, "R1:0");
        // A stored empty string also falls back to the default ack.
        if (ack == null || "".equals(ack)) {
            ack = "R1:0";
        }

        String url = pollManager.getPollUrl() + "&ack=" + ack;
        long dayPollCount = pollManager.getDayPollCount();
        String min = null;
        String max = null;
        String param = null;
        // first poll of the day is a single poll
        if (dayPollCount == 0 && "false".equalsIgnoreCase("false"))
        {
            min = "0";
            max = "30";
            param = "&min=" + min + "&max=" + max + "&singlepoll=true";
            url += param;
        } else {
            min = "300";
            max = String.valueOf(pollManager.getNetMonitor().getPollKeepAlive());
            param = "&min=" + min + "&max=" + max;
            url += param;
        }

        LogDispatcher.log(context, LogLevel.INFO,
                "PushMessagePollImpl.getHttpRequest", "url is:" + url);
        HttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, url);

        // Build the required resources.
        request.headers().set("Host", pollManager.getHost());
        request.headers().set("Connection", "keep-alive");

        String postData = StatisticsDataImpl.getInstance().getStatDataXML(context);

        LogDispatcher.log(context, LogLevel.INFO,
                "PushMessagePollImpl.getHttpRequest", "body:" + postData);

        // Content-Length below is taken from this array, so it matches the body even when the XML
        // holds multi-byte characters; the encoding is the platform default charset.
        byte[] bytes = postData.getBytes();

        ChannelBuffer buffer = ChannelBuffers.buffer(bytes.length);
        buffer.writeBytes(bytes);

        request.setContent(buffer);

        LogDispatcher.log(context, LogLevel.INFO,
                "PushMessagePollImpl.getHttpRequest", "buffer size:" + bytes.length + "buffer:" + buffer);

        request.headers().set("Content-Type", "application/x-www-form-urlencoded");
        request.headers().set("Content-Length", bytes.length);

        return request;
    }

    /**
     * Synchronized and gated by repollGuard, so competing paths (bad status, exception, idle,
     * close) schedule at most one retry per handler. The order of steps matters. The alarm timer
     * is destroyed and polling is set false before the channel is closed, so the resulting
     * channelClosed sees no active poll and does not call back in. The close is awaited before the
     * next alarm is set.
     */
    public synchronized void rePoll(ChannelHandlerContext ctx, boolean isFailed, long delayInMs) {

        if (repollGuard.compareAndSet(0, 1)) {
            if (isFailed) {
                pollManager.setPollFailCount(pollManager.getPollFailCount() + 1);
                LogDispatcher.log(context, LogLevel.INFO,
                        "PollHandler.rePoll", "now fail count is " + pollManager.getPollFailCount()
                        +", max fail count is 168 !!!");
            }

            pollManager.getTimerFactory().destroyAlarmManagerTimer(context);
            pollManager.setPolling(false);

            Channel channel = ctx.getChannel();
            channel.close();
            channel.getCloseFuture().awaitUninterruptibly();

            // A fail count up to 168 keeps retrying. For example, a count of 168 still sets the
            // alarm, while 169 sends STOP_ALL_SERVICE instead. last_poll_time is reset to 0 before
            // the alarm is armed.
            if(pollManager.getPollFailCount() <= 168)
            {
                LogDispatcher.log(context, LogLevel.INFO,
                        "PollHandler.rePoll", "poll fail and begin to retry , " + "retryDelay: "
                        + delayInMs / 1000 + "s !!!");
                // retry
                Settings.System.putLong(context.getContentResolver(), "last_poll_time", 0);
                pollManager.getRetryAlarm().setRetryAlarm(context, delayInMs);
            }
            else
            {
                Intent intent = PushService.buildServiceIntent(context, "com.lenovo.lsf.intent.internal.STOP_ALL_SERVICE");
                intent = PackageIntentHelper.withPackageName(context, intent);
                context.startService(intent);
            }
        } else {
            LogDispatcher.log(context, LogLevel.INFO,
                    "PollHandler.rePoll", "error has been occurred, discard new repoll request !!!");
        }
    }

    /**
     * Walks the XML with a pull parser. RepID text is saved at once as the next ack, each Message
     * start tag appends a new PollMessage, and SID and Body text fill the most recent one, so they
     * must follow a Message tag. Other tags are skipped, and a reply with no Message yields an
     * empty list.
     */
    public ArrayList parseMessages(String content) throws IOException, XmlPullParserException {

        ByteArrayInputStream inputStream = new ByteArrayInputStream(content.getBytes("UTF-8"));

        ArrayList messages = new ArrayList();

        XmlPullParserFactory pullParserFactory;
        PollMessage currentMsg = null;

        pullParserFactory = XmlPullParserFactory.newInstance();
        pullParserFactory.setNamespaceAware(true);
        XmlPullParser parser = pullParserFactory.newPullParser();

        parser.setInput(inputStream, "UTF-8");
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("RepID")) {
                    String new_ack = parser.nextText();
                    LogDispatcher.log(context, LogLevel.INFO,
                            "PollHandler.parseMessage",
                            "new_ack:" + new_ack);
                    // commit writes synchronously, so the new ack is stored before the next
                    // buildPollRequest reads it.
                    context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(ackKey, new_ack).commit();
                } else if(name.equals("Message")) {

                    currentMsg = new PollMessage();
                    messages.add(currentMsg);

                } else if(name.equals("SID")) {
                    currentMsg.sid = parser.nextText();
                } else if(name.equals("Body")) {
                    currentMsg.body = parser.nextText();
                }
            }
            event = parser.next();
        }
        return messages;
    }
}
