/*
 * Bundles twenty-two separate coroutine bodies in one class, picked by the label passed to the
 * constructor and held for the life of the instance. A caller runs a body through invoke(value,
 * completion), which calls create to build a fresh instance with the same label and then runs
 * invokeSuspend on that copy. create either carries the current receiver forward or takes the
 * invoke value as the new receiver, while captured always travels unchanged. invokeSuspend
 * switches on the label and runs one body straight through, with no resume point. The bodies apply
 * blocking settings, write preference values, load app icons, reconcile snapshot lists, sync
 * media-session callbacks, start a payment call, save a report image and run blocking work with
 * interrupt handling.
 */
package unnamed;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.session.MediaController;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.compose.runtime.MutableState;
import androidx.compose.ui.graphics.AndroidImageBitmap;
import androidx.core.graphics.drawable.DrawableKt;
import androidx.datastore.preferences.core.MutablePreferences;

import com.alipay.sdk.app.PayTask;
import com.rorolo.tinyvow.R;
import com.rrrrz.tinyvow.MainActivity;
import com.rrrrz.tinyvow.service.block.AppLimitAccessibilityService;
import com.rrrrz.tinyvow.service.media.MediaAppPlaybackListenerService;

import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

/**
 * Arity 2 matches the two arguments of invoke: a receiver value, such as a CoroutineScope,
 * MutablePreferences, TimeWindow or AppInfo, and the completion continuation.
 */
public final class CoroutineTask extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Selects the body in all three switches. It is final, so every copy made by create keeps the
     * label of its source instance.
     */
    public final int label;
    /**
     * Not final, because for the receiver-from-value labels create assigns it after construction.
     * Before that assignment it stays null.
     */
    public Object receiver;
    /**
     * Per-body input fixed at creation. Each switch casts it to the type its label expects, so a
     * mismatched label and captured value fails with ClassCastException.
     */
    public final Object captured;

    /**
     * Form for bodies whose receiver is known up front. create uses it to copy both receiver and
     * captured into the new instance.
     */
    public CoroutineTask(Object receiver, Object captured, Continuation completion, int label) {
        this.label = label;
        this.receiver = receiver;
        this.captured = captured;
        // Passes arity 2 to SuspendLambda, matching the two-argument invoke.
        super(2, completion);
    }

    @Override
    public final Object invoke(Object value, Object completion) {
        // Labels 3, 4, 5, 6, 7, 10, 18 and 19 return what invokeSuspend produced, such as a
        // Boolean, icon map, Drawable, SnapshotResult or PaymentResult. Every other label runs the
        // body for its effect and returns Unit, whatever invokeSuspend gave back.
        switch (this.label) {
            case 0:
                CoroutineTask coroutineTask = (CoroutineTask) create((CoroutineScope) value, (Continuation) completion);
                Unit unit = Unit.INSTANCE;
                coroutineTask.invokeSuspend(unit);
                return unit;
            case 1:
                CoroutineTask coroutineTask2 = (CoroutineTask) create((CoroutineScope) value, (Continuation) completion);
                Unit unit2 = Unit.INSTANCE;
                coroutineTask2.invokeSuspend(unit2);
                return unit2;
            case 2:
                // The cast to MutablePreferences only documents the expected value. create still
                // stores it as an Object receiver.
                CoroutineTask coroutineTask3 = (CoroutineTask) create((MutablePreferences) value, (Continuation) completion);
                Unit unit3 = Unit.INSTANCE;
                coroutineTask3.invokeSuspend(unit3);
                return unit3;
            case 3:
                return ((CoroutineTask) create((CoroutineScope) value, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
            case 4:
                return ((CoroutineTask) create((CoroutineScope) value, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
            case 5:
                return ((CoroutineTask) create((TimeWindow) value, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
            case 6:
                return ((CoroutineTask) create((CoroutineScope) value, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
            case 7:
                return ((CoroutineTask) create((CoroutineScope) value, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
            case 8:
                CoroutineTask coroutineTask4 = (CoroutineTask) create((CoroutineScope) value, (Continuation) completion);
                Unit unit4 = Unit.INSTANCE;
                coroutineTask4.invokeSuspend(unit4);
                return unit4;
            case 9:
                CoroutineTask coroutineTask5 = (CoroutineTask) create((AppInfo) value, (Continuation) completion);
                Unit unit5 = Unit.INSTANCE;
                coroutineTask5.invokeSuspend(unit5);
                return unit5;
            case 10:
                return ((CoroutineTask) create((CoroutineScope) value, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
            case 11:
                CoroutineTask coroutineTask6 = (CoroutineTask) create((CoroutineScope) value, (Continuation) completion);
                Unit unit6 = Unit.INSTANCE;
                coroutineTask6.invokeSuspend(unit6);
                return unit6;
            case 12:
                CoroutineTask coroutineTask7 = (CoroutineTask) create((MutablePreferences) value, (Continuation) completion);
                Unit unit7 = Unit.INSTANCE;
                coroutineTask7.invokeSuspend(unit7);
                return unit7;
            case 13:
                CoroutineTask coroutineTask8 = (CoroutineTask) create((MutablePreferences) value, (Continuation) completion);
                Unit unit8 = Unit.INSTANCE;
                coroutineTask8.invokeSuspend(unit8);
                return unit8;
            case 14:
                CoroutineTask coroutineTask9 = (CoroutineTask) create((MutablePreferences) value, (Continuation) completion);
                Unit unit9 = Unit.INSTANCE;
                coroutineTask9.invokeSuspend(unit9);
                return unit9;
            case 15:
                CoroutineTask coroutineTask10 = (CoroutineTask) create((MutablePreferences) value, (Continuation) completion);
                Unit unit10 = Unit.INSTANCE;
                coroutineTask10.invokeSuspend(unit10);
                return unit10;
            case 16:
                CoroutineTask coroutineTask11 = (CoroutineTask) create((MutablePreferences) value, (Continuation) completion);
                Unit unit11 = Unit.INSTANCE;
                coroutineTask11.invokeSuspend(unit11);
                return unit11;
            case 17:
                CoroutineTask coroutineTask12 = (CoroutineTask) create((CoroutineScope) value, (Continuation) completion);
                Unit unit12 = Unit.INSTANCE;
                coroutineTask12.invokeSuspend(unit12);
                return unit12;
            case 18:
                return ((CoroutineTask) create((CoroutineScope) value, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
            case 19:
                return ((CoroutineTask) create((CoroutineScope) value, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
            case 20:
                CoroutineTask coroutineTask13 = (CoroutineTask) create((CoroutineScope) value, (Continuation) completion);
                Unit unit13 = Unit.INSTANCE;
                coroutineTask13.invokeSuspend(unit13);
                return unit13;
            default:
                // Covers label 21 and any other label outside 0 to 20, because create maps the
                // default case to label 21.
                CoroutineTask coroutineTask14 = (CoroutineTask) create((CoroutineScope) value, (Continuation) completion);
                Unit unit14 = Unit.INSTANCE;
                coroutineTask14.invokeSuspend(unit14);
                return unit14;
        }
    }

    /**
     * Labels 2, 3, 5, 9, 10, 12 to 16 and 19 take value as their new receiver; the others copy
     * this.receiver and ignore value.
     */
    @Override
    public final Continuation create(Object value, Continuation completion) {
        // Each branch builds a new instance rather than reusing this one, so running the same task
        // twice gives each run its own receiver.
        switch (this.label) {
            case 0:
                return new CoroutineTask((AppLimitAccessibilityService) this.receiver, (LimitSettings) this.captured, completion, 0);
            case 1:
                return new CoroutineTask((AppLimitAccessibilityService) this.receiver, (AppFilter) this.captured, completion, 1);
            case 2:
                CoroutineTask coroutineTask = new CoroutineTask((DailyUsageStats) this.captured, completion, 2);
                // The receiver is set after construction because the second constructor leaves it
                // null. The invoke value, here MutablePreferences, becomes what invokeSuspend
                // reads.
                coroutineTask.receiver = value;
                return coroutineTask;
            case 3:
                CoroutineTask coroutineTask2 = new CoroutineTask((PendingJobHolder) this.captured, completion, 3);
                coroutineTask2.receiver = value;
                return coroutineTask2;
            case 4:
                return new CoroutineTask((List) this.receiver, (Context) this.captured, completion, 4);
            case 5:
                CoroutineTask coroutineTask3 = new CoroutineTask((TimeWindow) this.captured, completion, 5);
                coroutineTask3.receiver = value;
                return coroutineTask3;
            case 6:
                return new CoroutineTask((Context) this.receiver, (AppItem) this.captured, completion, 6);
            case 7:
                return new CoroutineTask((SnapshotStore) this.receiver, (LocalDate) this.captured, completion, 7);
            case 8:
                return new CoroutineTask((LimitController) this.receiver, (LimitRequest) this.captured, completion, 8);
            case 9:
                CoroutineTask coroutineTask4 = new CoroutineTask((MutableState) this.captured, completion, 9);
                coroutineTask4.receiver = value;
                return coroutineTask4;
            case 10:
                CoroutineTask coroutineTask5 = new CoroutineTask((BlockingTask) this.captured, completion, 10);
                coroutineTask5.receiver = value;
                return coroutineTask5;
            case 11:
                return new CoroutineTask((MainActivity) this.receiver, (MutableState) this.captured, completion, 11);
            case 12:
                CoroutineTask coroutineTask6 = new CoroutineTask((ReportData) this.captured, completion, 12);
                coroutineTask6.receiver = value;
                return coroutineTask6;
            case 13:
                CoroutineTask coroutineTask7 = new CoroutineTask((ReportType) this.captured, completion, 13);
                coroutineTask7.receiver = value;
                return coroutineTask7;
            case 14:
                CoroutineTask coroutineTask8 = new CoroutineTask((Set) this.captured, completion, 14);
                coroutineTask8.receiver = value;
                return coroutineTask8;
            case 15:
                CoroutineTask coroutineTask9 = new CoroutineTask((LimitState) this.captured, completion, 15);
                coroutineTask9.receiver = value;
                return coroutineTask9;
            case 16:
                CoroutineTask coroutineTask10 = new CoroutineTask((ScreenState) this.captured, completion, 16);
                coroutineTask10.receiver = value;
                return coroutineTask10;
            case 17:
                return new CoroutineTask((MediaAppPlaybackListenerService) this.receiver, (ArrayList) this.captured, completion, 17);
            case 18:
                return new CoroutineTask((Activity) this.receiver, (String) this.captured, completion, 18);
            case 19:
                CoroutineTask coroutineTask11 = new CoroutineTask((Function2) this.captured, completion, 19);
                coroutineTask11.receiver = value;
                return coroutineTask11;
            case 20:
                return new CoroutineTask((Context) this.receiver, (Bitmap) this.captured, completion, 20);
            default:
                // Builds label 21, which also falls to the default branch of invoke and
                // invokeSuspend, so labels above 20 all run the AppSession body.
                return new CoroutineTask((AppSession) this.receiver, (MutableState) this.captured, completion, 21);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // The outer try sends every failure through rethrow, so checked exceptions such as the
        // IOException from the image save leave unchanged.
        try {
            boolean z = true;
            switch (this.label) {
                case 0:
                    // Rethrows a failed result passed in. Callers in this class pass Unit, so the
                    // check normally passes.
                    ResultKt.throwOnFailure(result);
                    AppLimitAccessibilityService appLimitAccessibilityService = (AppLimitAccessibilityService) this.receiver;
                    LimitSettings limitSettings = (LimitSettings) this.captured;
                    // Pushes all eight LimitSettings values into the service in a single call, in
                    // the order applySettings declares them.
                    appLimitAccessibilityService.applySettings(limitSettings.enabled, limitSettings.blockedPackages, limitSettings.strictFocus, limitSettings.focusPackages, limitSettings.exemptPackages, limitSettings.unlockedUntil, limitSettings.blockAction, limitSettings.blockMessage);
                    // Runs after applySettings, so the refresh sees the new settings.
                    appLimitAccessibilityService.refreshBlocking(false);
                    return Unit.INSTANCE;
                case 1:
                    ResultKt.throwOnFailure(result);
                    AppLimitAccessibilityService appLimitAccessibilityService2 = (AppLimitAccessibilityService) this.receiver;
                    String currentPackage = appLimitAccessibilityService2.currentPackage;
                    // Refreshes only when the service has a current package and the captured
                    // filter accepts it. A null current package skips the refresh without asking
                    // the filter.
                    if (currentPackage != null && ((AppFilter) this.captured).matches(currentPackage)) {
                        appLimitAccessibilityService2.refreshBlocking(true);
                    }
                    return Unit.INSTANCE;
                case 2:
                    // The MutablePreferences comes from the invoke value through create, so these
                    // writes land in whatever edit transaction the caller opened.
                    MutablePreferences mutablePreferences = (MutablePreferences) this.receiver;
                    ResultKt.throwOnFailure(result);
                    DailyUsageStats dailyUsageStats = (DailyUsageStats) this.captured;
                    // Writes the four usage fields as separate keys. A reader sees a consistent
                    // day only because all four are set inside the same edit.
                    mutablePreferences.set(UsageStatsKeys.DATE_KEY, dailyUsageStats.date);
                    mutablePreferences.set(UsageStatsKeys.TOTAL_MILLIS_KEY, dailyUsageStats.totalMillis);
                    mutablePreferences.set(UsageStatsKeys.LAUNCHES_KEY, dailyUsageStats.launches);
                    mutablePreferences.set(UsageStatsKeys.UPDATED_AT_KEY, dailyUsageStats.updatedAt);
                    return Unit.INSTANCE;
                case 3:
                    ResultKt.throwOnFailure(result);
                    CoroutineScope coroutineScope = (CoroutineScope) this.receiver;
                    PendingJobHolder pendingJobHolder = (PendingJobHolder) this.captured;
                    // Takes the previously stored job out and clears the slot in one atomic step,
                    // then hands that old job to the new block so the two can be linked there.
                    Job jobHandle = (Job) pendingJobHolder.pending.getAndSet(null);
                    AtomicReference atomicReference = pendingJobHolder.pending;
                    // The new job starts with the default start mode in the caller's scope. The
                    // launch happens before the slot is refilled, so another caller can store its
                    // own job in between.
                    Job launchedJob = BuildersKt.launch(coroutineScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ClaimJobBlock(jobHandle, pendingJobHolder, null, 24));
                    // Store the new job only if no other job got there first
                    while (true) {
                        // If the slot is still empty, the new job is stored and the body returns
                        // true. If another job is already there, the body returns false and leaves
                        // that job in place. If the slot reads empty after a failed compareAndSet,
                        // the loop tries again.
                        if (atomicReference.compareAndSet(null, launchedJob)) {
                            break;
                        } else if (atomicReference.get() != null) {
                            z = false;
                            break;
                        }
                    }
                    return Boolean.valueOf(z);
                case 4:
                    ResultKt.throwOnFailure(result);
                    // For each package name the icon is loaded and scaled to a 64 by 64 bitmap.
                    // Packages whose icon loads as null are left out. For example, three names
                    // with one missing icon give two entries.
                    List<String> list = (List) this.receiver;
                    Context context = (Context) this.captured;
                    ArrayList icons = new ArrayList();
                    for (String packageName : list) {
                        Drawable drawable = AppIcons.INSTANCE.loadIcon(context, packageName);
                        AppIconEntry appIconEntry = drawable != null ? new AppIconEntry(packageName, new AndroidImageBitmap(DrawableKt.toBitmap(drawable, 64, 64, null))) : null;
                        if (appIconEntry != null) {
                            icons.add(appIconEntry);
                        }
                    }
                    // Order follows the input list, because icons is filled in list order before
                    // conversion.
                    return PreferenceKeys.fromEntries(icons);
                case 5:
                    ResultKt.throwOnFailure(result);
                    TimeWindow timeWindow = (TimeWindow) this.receiver;
                    // True only when the receiver is a TimeWindowEntry whose index is at most the
                    // captured window's index. With a captured index of 5, an entry at index 3 or
                    // 5 gives true, an entry at 6 gives false, and any other TimeWindow subtype
                    // gives false.
                    if (!(timeWindow instanceof TimeWindowEntry) || timeWindow.index > ((TimeWindow) this.captured).index) {
                        z = false;
                    }
                    return Boolean.valueOf(z);
                case 6:
                    ResultKt.throwOnFailure(result);
                    // Returns the Drawable itself, possibly null, and invoke passes it back
                    // unchanged to the caller.
                    return AppIcons.INSTANCE.loadIcon((Context) this.receiver, ((AppItem) this.captured).packageName);
                case 7:
                    ResultKt.throwOnFailure(result);
                    SnapshotStore snapshotStore = (SnapshotStore) this.receiver;
                    // Reads the stored text under "recent_snapshots", with null when the key is
                    // absent, and decodes it into the snapshot list plus any status found while
                    // decoding.
                    SnapshotState state = SnapshotCodec.decode(snapshotStore.preferences.getString("recent_snapshots", null));
                    List snapshots = state.snapshots;
                    ArrayList updated = SnapshotCodec.updateForDate(snapshots, (LocalDate) this.captured);
                    SaveStatus status = state.status;
                    // Saves only when updating for the date changed the list or decoding reported
                    // a status. A failed save replaces the status with WRITE_FAILED. An unchanged
                    // list with a null status skips the write and returns a null status.
                    if ((!updated.equals(snapshots) || status != null) && !SnapshotStore.save(snapshotStore, updated)) {
                        status = SaveStatus.WRITE_FAILED;
                    }
                    return new SnapshotResult(updated, status);
                case 8:
                    ResultKt.throwOnFailure(result);
                    ((LimitController) this.receiver).update(((LimitRequest) this.captured).value);
                    return Unit.INSTANCE;
                case 9:
                    AppInfo appInfo = (AppInfo) this.receiver;
                    ResultKt.throwOnFailure(result);
                    ((MutableState) this.captured).setValue(appInfo);
                    return Unit.INSTANCE;
                case 10:
                    ResultKt.throwOnFailure(result);
                    // Reads the scope's context so the blocking call below can watch the enclosing
                    // job.
                    CoroutineContext coroutineContext = ((CoroutineScope) this.receiver).getCoroutineContext();
                    BlockingTask blockingTask = (BlockingTask) this.captured;
                    try {
                        // Keeps the InterruptedException handler acceptable to the compiler
                        if (false) {
                            throw (InterruptedException) null;
                        }
                        ThreadState threadState = new ThreadState();
                        // Registers the thread state as a completion handler on the enclosing job
                        // and keeps the handle for later cleanup.
                        threadState.cancelHandle = CoroutineUtils.invokeOnCompletion(JobKt.getJob(coroutineContext), true, threadState);
                        AtomicIntegerFieldUpdater atomicIntegerFieldUpdater = ThreadState.STATE;
                        while (true) {
                            // State 0 goes through a compareAndSet from 0 to 0 and retries if the
                            // value changed meanwhile. States 2 and 3 go straight on to the task.
                            // Any other value is passed to invalidState, and the throw that
                            // follows ends the body.
                            int stateValue = atomicIntegerFieldUpdater.get(threadState);
                            if (stateValue != 0) {
                                if (stateValue != 2 && stateValue != 3) {
                                    ThreadState.invalidState(stateValue);
                                    throw null;
                                }
                            } else if (!atomicIntegerFieldUpdater.compareAndSet(threadState, stateValue, 0)) {
                                continue;
                            }
                            try {
                                // The task's own result is what invoke returns for label 10.
                                return blockingTask.run();
                            } finally {
                                // Runs whether the task returns or throws, so the thread's
                                // interrupt handling is cleared before control leaves this body.
                                threadState.clearInterrupt();
                            }
                        }
                    } catch (InterruptedException e) {
                        // Turns an interrupt during the blocking call into a CancellationException
                        // that keeps the InterruptedException as its cause.
                        throw new CancellationException("Blocking call was interrupted due to parent cancellation").initCause(e);
                    }
                case 11:
                    MainActivity mainActivity = (MainActivity) this.receiver;
                    ResultKt.throwOnFailure(result);
                    MutableState mutableState = (MutableState) this.captured;
                    // With no limit state yet, the body does nothing. Neither the helper nor the
                    // channels are touched.
                    LimitState limitState = (LimitState) mutableState.getValue();
                    if (limitState != null) {
                        // Runs before the channels are built, and contextFor then supplies the
                        // context whose strings name the channels.
                        NotificationHelper.apply(limitState, mainActivity);
                        Object systemService = mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Throws NullPointerException if the notification service is missing,
                        // instead of failing later at the cast.
                        systemService.getClass();
                        NotificationManager notificationManager = (NotificationManager) systemService;
                        Context localized = NotificationHelper.contextFor(mainActivity);
                        // The channel ids stay fixed across calls, so creating them again changes
                        // only the name and description.
                        NotificationChannel notificationChannel = new NotificationChannel("daily_limit_alerts", localized.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
                        notificationChannel.setDescription(localized.getString(R.string.notification_channel_desc));
                        notificationManager.createNotificationChannel(notificationChannel);
                        NotificationChannel notificationChannel2 = new NotificationChannel("achievement_unlocks", localized.getString(R.string.notification_achievement_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
                        notificationChannel2.setDescription(localized.getString(R.string.notification_achievement_channel_desc));
                        notificationManager.createNotificationChannel(notificationChannel2);
                    }
                    return Unit.INSTANCE;
                case 12:
                    MutablePreferences mutablePreferences2 = (MutablePreferences) this.receiver;
                    ResultKt.throwOnFailure(result);
                    // Stores the raw value of the captured ReportData under its preference key.
                    mutablePreferences2.set(PreferenceKeys.REPORT_DATA, ((ReportData) this.captured).value);
                    return Unit.INSTANCE;
                case 13:
                    MutablePreferences mutablePreferences3 = (MutablePreferences) this.receiver;
                    ResultKt.throwOnFailure(result);
                    // Stores the enum constant's name, so reading it back must map the string
                    // through the same enum.
                    mutablePreferences3.set(PreferenceKeys.REPORT_KEY, ((ReportType) this.captured).name());
                    return Unit.INSTANCE;
                case 14:
                    MutablePreferences mutablePreferences4 = (MutablePreferences) this.receiver;
                    ResultKt.throwOnFailure(result);
                    Iterable<String> iterable = (Set) this.captured;
                    // Trims every entry first, then drops blank results, then builds a set. Two
                    // entries that differ only in surrounding spaces end up as one. For example, "
                    // a ", "a" and "  " store just "a".
                    ArrayList trimmed = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
                    for (String entry : iterable) {
                        trimmed.add(StringsKt.trim((CharSequence) entry).toString());
                    }
                    ArrayList nonBlank = new ArrayList();
                    int size = trimmed.size();
                    int index = 0;
                    while (index < size) {
                        Object item = trimmed.get(index);
                        index++;
                        if (!StringsKt.isBlank((String) item)) {
                            nonBlank.add(item);
                        }
                    }
                    // An input set holding only blank strings stores an empty set instead of
                    // removing the key.
                    mutablePreferences4.set(PreferenceKeys.ENTRY_SET, CollectionsKt.toSet(nonBlank));
                    return Unit.INSTANCE;
                case 15:
                    MutablePreferences mutablePreferences5 = (MutablePreferences) this.receiver;
                    ResultKt.throwOnFailure(result);
                    // Stores the raw value of the captured LimitState under its own preference
                    // key.
                    mutablePreferences5.set(PreferenceKeys.LIMIT_STATE, ((LimitState) this.captured).value);
                    return Unit.INSTANCE;
                case 16:
                    MutablePreferences mutablePreferences6 = (MutablePreferences) this.receiver;
                    ResultKt.throwOnFailure(result);
                    // Stores the raw value of the captured ScreenState, following the same pattern
                    // as the limit state.
                    mutablePreferences6.set(PreferenceKeys.SCREEN_STATE, ((ScreenState) this.captured).value);
                    return Unit.INSTANCE;
                case 17:
                    ResultKt.throwOnFailure(result);
                    MediaAppPlaybackListenerService service = (MediaAppPlaybackListenerService) this.receiver;
                    ArrayList controllers = (ArrayList) this.captured;
                    LinkedHashMap callbacks = service.controllerCallbacks;
                    // Collects the session token of each current controller. These tokens are the
                    // keys of the service's callback map.
                    ArrayList tokens = new ArrayList(CollectionsKt.collectionSizeOrDefault(controllers, 10));
                    int size2 = controllers.size();
                    int i4 = 0;
                    while (i4 < size2) {
                        Object controllerItem = controllers.get(i4);
                        i4++;
                        tokens.add(((MediaController) controllerItem).getSessionToken());
                    }
                    Set activeTokens = CollectionsKt.toSet(tokens);
                    // Unregister callbacks of sessions that are gone
                    LinkedHashMap stale = new LinkedHashMap();
                    // Collects the stale entries into a separate map first, so unregistering does
                    // not alter the map being iterated.
                    for (Map.Entry entry : (Set<Map.Entry>) callbacks.entrySet()) {
                        Object key = entry.getKey();
                        if (!CollectionsKt.contains(activeTokens, key)) {
                            stale.put(entry.getKey(), entry.getValue());
                        }
                    }
                    for (ControllerCallback controllerCallback : (Collection<ControllerCallback>) stale.values()) {
                        controllerCallback.controller.unregisterCallback(controllerCallback.callback);
                    }
                    // Removal goes through the iterator so the map can shrink while it is being
                    // walked. A null token would throw at getClass.
                    Iterator iterator = callbacks.keySet().iterator();
                    while (iterator.hasNext()) {
                        Object token = iterator.next();
                        token.getClass();
                        if (!CollectionsKt.contains(activeTokens, token)) {
                            iterator.remove();
                        }
                    }
                    // Register callbacks for newly seen sessions
                    int size3 = controllers.size();
                    int i5 = 0;
                    while (i5 < size3) {
                        Object controllerItem2 = controllers.get(i5);
                        i5++;
                        MediaController controller = (MediaController) controllerItem2;
                        // Checking the token again after the removals means sessions that are
                        // still active keep their existing callback and are not registered twice.
                        if (!callbacks.containsKey(controller.getSessionToken())) {
                            // Each new session gets its own callback tied to the service. The
                            // controller and callback are stored together so the stale pass can
                            // unregister that exact pair later.
                            PlaybackCallback playbackCallback = new PlaybackCallback(service);
                            controller.registerCallback(playbackCallback);
                            callbacks.put(controller.getSessionToken(), new ControllerCallback(controller, playbackCallback));
                        }
                    }
                    return Unit.INSTANCE;
                case 18:
                    ResultKt.throwOnFailure(result);
                    // Runs the payment call synchronously with the captured order string and true
                    // as its second argument, then reads only the resultStatus entry of the
                    // returned map.
                    String resultStatus = (String) new PayTask((Activity) this.receiver).payV2((String) this.captured, true).get("resultStatus");
                    // A missing resultStatus becomes an empty string, so the PaymentResult never
                    // holds null.
                    return new PaymentResult(resultStatus == null ? "" : resultStatus);
                case 19:
                    ResultKt.throwOnFailure(result);
                    // Takes the dispatcher from the scope's context. getClass throws
                    // NullPointerException when no interceptor is present, instead of failing at
                    // the cast.
                    CoroutineContext.Element element = ((CoroutineScope) this.receiver).getCoroutineContext().get(ContinuationInterceptor.Key);
                    element.getClass();
                    CoroutineDispatcher coroutineDispatcher = (CoroutineDispatcher) element;
                    JobBase job = new ActiveJob(true);
                    // Called with null, so the job has no parent and cancelling the caller's scope
                    // does not cancel it.
                    job.initParentJob(null);
                    SuspendBlock suspendBlock = new SuspendBlock(job, (Function2) this.captured, null, 17);
                    // Started undispatched on the captured dispatcher within GlobalScope, so the
                    // block begins running on the current thread before launch returns.
                    BuildersKt.launch(GlobalScope.INSTANCE, coroutineDispatcher, CoroutineStart.UNDISPATCHED, suspendBlock);
                    while (!job.isCompleted()) {
                        try {
                            // While the job is unfinished, waits for it on the same dispatcher and
                            // returns the awaited value directly. An interrupt during the wait is
                            // swallowed and the loop checks again.
                            return BuildersKt.runBlocking(coroutineDispatcher, new AwaitBlock(job, null, 15));
                        } catch (InterruptedException unused) {
                        }
                    }
                    // Reached only when the job had already completed at the loop check, so the
                    // result is read from the job's raw state.
                    Object jobState = JobBase.STATE.get(job);
                    Object jobResult = null;
                    // An incomplete state only logs a warning and returns null, a failed state
                    // rethrows its stored cause, and any other state is unboxed into the result.
                    if (jobState instanceof IncompleteMarker) {
                        Logger.warn("This job has not completed yet");
                    } else if (jobState instanceof FailedResult) {
                        throw ((FailedResult) jobState).cause;
                    } else {
                        jobResult = JobStates.unboxState(jobState);
                    }
                    return jobResult;
                case 20:
                    ResultKt.throwOnFailure(result);
                    Context context3 = (Context) this.receiver;
                    Bitmap bitmap = (Bitmap) this.captured;
                    context3.getClass();
                    bitmap.getClass();
                    // Uses the current time in milliseconds so repeated saves get distinct names.
                    // For example, a time of 123 gives "tinyvow-report-123.png".
                    String fileName = "tinyvow-report-" + System.currentTimeMillis() + ".png";
                    ContentResolver contentResolver = context3.getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                    // On Android Q and later the image goes under Pictures/Tiny Vow and is marked
                    // pending, which hides it until the write below finishes.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Tiny Vow");
                        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    }
                    Uri collection;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // From Q on, the primary external volume is named explicitly. Older
                        // versions use the fixed external images URI.
                        collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                    } else {
                        collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    }
                    // A null URI means the entry could not be created. That case logs an error and
                    // returns null instead of throwing.
                    Uri imageUri = contentResolver.insert(collection, contentValues);
                    if (imageUri != null) {
                        // The pending entry is removed again if anything goes wrong
                        try {
                            OutputStream openOutputStream = contentResolver.openOutputStream(imageUri);
                            boolean written;
                            if (openOutputStream != null) {
                                try {
                                    // PNG compression is asked for at quality 100. A failure while
                                    // compressing closes the stream with that error attached and
                                    // then rethrows it.
                                    written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, openOutputStream);
                                } catch (Throwable compressError) {
                                    CloseableKt.closeFinally(openOutputStream, compressError);
                                    throw compressError;
                                }
                                openOutputStream.close();
                            } else {
                                written = false;
                            }
                            // A null output stream and a false result from compress both end in
                            // the same IOException, which the catch below turns into deleting the
                            // entry.
                            if (!written) {
                                throw new IOException("Unable to write report image");
                            }
                            // Clearing the pending flag only after a successful write makes the
                            // image visible, and only on versions where it was set.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                ContentValues contentValues2 = new ContentValues();
                                contentValues2.put(MediaStore.MediaColumns.IS_PENDING, 0);
                                contentResolver.update(imageUri, contentValues2, null, null);
                            }
                            return Unit.INSTANCE;
                        } catch (Throwable writeError) {
                            // Deletes the half-written entry before rethrowing, so a failed save
                            // leaves no empty image behind.
                            contentResolver.delete(imageUri, null, null);
                            throw writeError;
                        }
                    } else {
                        Logger.error("Unable to create report image");
                        return null;
                    }
                default:
                    ResultKt.throwOnFailure(result);
                    // Writes the receiver AppSession, fixed when the task was created, into the
                    // captured Compose state.
                    MutableState mutableState2 = (MutableState) this.captured;
                    AppSession appSession = (AppSession) this.receiver;
                    mutableState2.setValue(appSession);
                    return Unit.INSTANCE;
            }
        } catch (Throwable failure) {
            // rethrow never returns normally. Writing it as a throw lets the compiler accept that
            // this branch ends the method.
            throw rethrow(failure);
        }
    }

    /**
     * Form for bodies whose receiver is set later: create assigns the value passed to invoke as the
     * receiver.
     */
    public CoroutineTask(Object captured, Continuation completion, int label) {
        this.label = label;
        this.captured = captured;
        super(2, completion);
    }

    /**
     * The cast to T is erased at runtime, so the original Throwable is thrown as is and is never
     * wrapped. The RuntimeException return type exists only so callers can write throw
     * rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
