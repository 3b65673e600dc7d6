/*
 * Builds a bottom-sheet style settings panel for starting a focus session in Jetpack Compose,
 * written directly against the composer API. The constructor captures session data, state holders
 * and callbacks, and every call to invoke emits the same tree of layout nodes: a title, then
 * category, duration, rest reminder and mode sections, then a start button. Selection is read from
 * the shared state holders (intervalState, reminderState, modeState) and from
 * restActive/restMinutes, and those same holders are handed to the remembered click actions.
 * Because the composer matches nodes, groups and remembered slots by position, the order of
 * startNode, startReplaceGroup, rememberedValue and end calls must be the same on every
 * composition.
 */
package unnamed;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import androidx.compose.foundation.layout.PaddingKt;
import androidx.compose.foundation.layout.SizeKt;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;

/**
 * A composable body object: the fields are fixed for the life of the instance, while the
 * MutableFocusState and IntervalState holders are read inside invoke, so selection and text
 * reflect their current values on each composition.
 */
public final class FocusSettingsSheet implements FocusActionCallback {
    public final FocusSession focusSession;
    /**
     * Nullable; together with focusSession it picks the start button label. With a session, null
     * means the interval value is shown, 0 means the unlimited format, and any other number is
     * shown as is. It is also handed to StartAction.
     */
    public final Integer startLimit;
    public final MutableFocusState durationState;
    public final MutableFocusState modeState;
    public final FocusActionCallback onStartClick;
    public final boolean startEnabled;
    public final MutableFocusState onDurationChange;
    /**
     * Used only as input to the DurationPicker content of the flow row in the category section,
     * together with extras and maxMinutes.
     */
    public final List durationOptions;
    public final Map extras;
    public final int maxMinutes;
    public final IntervalState intervalState;
    public final MutableFocusState reminderState;
    /**
     * When false, the STRICT mode chip is disabled and the info card carrying onStrictInfo is
     * shown under the mode description.
     */
    public final boolean strictAllowed;
    public final FocusMode modeSelection;
    /**
     * restActive and restMinutes decide which rest reminder chip is drawn as selected. restMinutes
     * is compared only when restActive is true.
     */
    public final boolean restActive;
    public final int restMinutes;
    public final RestCallback onRestStart;
    public final RestCallback onRestEnd;
    public final ActionCallback onStrictInfo;
    public final MutableFocusState onCompleted;

    /**
     * Stores every argument unchanged with no checks. focusSession and startLimit may be null and
     * are null-checked where they are read. Other references are used without a null check.
     */
    public FocusSettingsSheet(FocusSession focusSession, Integer startLimit, MutableFocusState durationState, MutableFocusState modeState, FocusActionCallback onStartClick, boolean startEnabled, MutableFocusState onDurationChange, List durationOptions, Map extras, int maxMinutes, IntervalState intervalState, MutableFocusState reminderState, boolean strictAllowed, FocusMode modeSelection, boolean restActive, int restMinutes, RestCallback onRestStart, RestCallback onRestEnd, ActionCallback onStrictInfo, MutableFocusState onCompleted) {
        this.focusSession = focusSession;
        this.startLimit = startLimit;
        this.durationState = durationState;
        this.modeState = modeState;
        this.onStartClick = onStartClick;
        this.startEnabled = startEnabled;
        this.onDurationChange = onDurationChange;
        this.durationOptions = durationOptions;
        this.extras = extras;
        this.maxMinutes = maxMinutes;
        this.intervalState = intervalState;
        this.reminderState = reminderState;
        this.strictAllowed = strictAllowed;
        this.modeSelection = modeSelection;
        this.restActive = restActive;
        this.restMinutes = restMinutes;
        this.onRestStart = onRestStart;
        this.onRestEnd = onRestEnd;
        this.onStrictInfo = onStrictInfo;
        this.onCompleted = onCompleted;
    }

    /**
     * Receives the column scope, the composer and the changed flags as plain Objects and casts
     * them. It returns Unit.INSTANCE, or null when the mode ordinal falls outside 0 and 1.
     */
    @Override
    public final Object invoke(Object column, Object composerValue, Object changedValue) {
        ComposeColumn composeColumn = (ComposeColumn) column;
        Composer composer = (Composer) composerValue;
        // Unboxing the Integer throws NullPointerException if changedValue is null.
        int changedFlags = (Integer) changedValue;
        VerticalAlignment topAlignment = Alignment.TOP;
        HorizontalAlignment startAlignment = Alignment.START;
        ComposeNodeUpdater defaultUpdater = ComposeNodeUpdater.DEFAULT;
        // This is the only use of composeColumn, so it does nothing beyond throwing
        // NullPointerException when the column argument is null.
        composeColumn.getClass();
        // The body runs only when composer.shouldExecute returns true; otherwise
        // composer.skipToGroupEnd is called and nothing below is emitted. The arguments are the
        // low bit of changedFlags and whether changedFlags & 17 differs from 16. For example, 16
        // gives (0, false), 17 gives (1, true) and 0 gives (0, true).
        if (composer.shouldExecute(changedFlags & 1, (changedFlags & 17) != 16)) {
            FocusSettingsContext settingsContext = ComposeUtils.rememberContext(composer);
            FocusLayoutModifier focusLayoutModifier = FocusLayoutModifier.INSTANCE;
            // Uses the Compose padding overload that takes horizontal then vertical values, so the
            // whole sheet is inset 16 at the sides and 10 at the top and bottom.
            Modifier sheetModifier = PaddingKt.padding(ComposeUtils.applyContext(focusLayoutModifier, settingsContext), 16.0f, 10.0f);
            // The outer column separates its direct children (title, section columns, button,
            // spacer) by 18 and aligns them to the start. Inner groups below use 8 or 6.
            MeasurePolicy sheetPolicy = LayoutMeasure.columnMeasurePolicy(new SpacedAligned(18.0f, true, defaultUpdater), startAlignment, composer, 6);
            int sheetKeyHash = ComposeUtils.compositeKeyHash(composer);
            ComposeApplier sheetApplier = composer.applier();
            Modifier sheetNodeModifier = ComposeLayoutNode.materialize(composer, sheetModifier);
            ComposeNodeFactory nodeFactory = FocusNodeFactories.CONSTRUCTOR;
            // This body has nine composer.startNode calls. They are matched by seven composer.end(true)
            // calls plus the two ComposeSkipCheck.endNodeAndSpacing calls. Each section repeats
            // the same order: open, measure policy, applier, key hash, modifier. Keep that order
            // and that pairing when adding or removing a section.
            composer.startNode();
            // On first composition a new node is created from the factory. On later passes the
            // node already in this slot is reused and only the setters below update it.
            if (composer.inserting) {
                composer.createNode(nodeFactory);
            } else {
                composer.useNode();
            }
            ComposeNodeUpdater setMeasurePolicy = FocusNodeFactories.SET_MEASURE_POLICY;
            ComposeNodeSetter.set(composer, setMeasurePolicy, sheetPolicy);
            ComposeNodeUpdater setApplier = FocusNodeFactories.SET_APPLIER;
            ComposeNodeSetter.set(composer, setApplier, sheetApplier);
            ComposeNodeUpdater setKeyHash = FocusNodeFactories.SET_KEY_HASH;
            // The key hash is written only when composer.inserting is set or the stored value differs from
            // the hash just computed. The same test repeats for every node below.
            if (composer.inserting || !ComposeChangeCheck.matches(composer.rememberedValue(), sheetKeyHash)) {
                ComposeSkipCheck.updateKeyHash(sheetKeyHash, composer, sheetKeyHash, setKeyHash);
            }
            ComposeNodeUpdater setModifier = FocusNodeFactories.SET_MODIFIER;
            ComposeNodeSetter.set(composer, setModifier, sheetNodeModifier);
            LocalKey themeKey = ThemeKey.CURRENT;
            // The title style is read from the theme through composer.consume, so a theme change
            // reaches the text on the next composition.
            FocusTextStyle titleStyle = ((ThemeValues) composer.consume(themeKey)).titleStyle;
            FontWeight titleWeight = FontWeight.BOLD;
            // The title uses the bold weight explicitly instead of relying on the theme style's
            // own weight.
            FocusTextBlock.text(StringResources.get("offline_focus_start_sheet_title"), null, 0L, 0L, titleWeight, 0L, null, null, 0L, 0, false, 0, 0, titleStyle, composer, 196608, 0, 65502);

            // Category section
            SpacedAligned categorySpacing = new SpacedAligned(8.0f, true, defaultUpdater);
            MeasurePolicy categoryPolicy = LayoutMeasure.columnMeasurePolicy(categorySpacing, startAlignment, composer, 6);
            int categoryKeyHash = ComposeUtils.compositeKeyHash(composer);
            ComposeApplier categoryApplier = composer.applier();
            Modifier categoryModifier = ComposeLayoutNode.materialize(composer, focusLayoutModifier);
            composer.startNode();
            if (composer.inserting) {
                composer.createNode(nodeFactory);
            } else {
                composer.useNode();
            }
            ComposeNodeSetter.set(composer, setMeasurePolicy, categoryPolicy);
            ComposeNodeSetter.set(composer, setApplier, categoryApplier);
            if (composer.inserting || !ComposeChangeCheck.matches(composer.rememberedValue(), categoryKeyHash)) {
                ComposeSkipCheck.updateKeyHash(categoryKeyHash, composer, categoryKeyHash, setKeyHash);
            }
            ComposeNodeSetter.set(composer, setModifier, categoryModifier);
            Modifier headerModifier = SizeKt.fillMaxWidth(focusLayoutModifier, 1.0f);
            // The header row spreads its children to both ends with SPACE_BETWEEN and centres them
            // vertically. It currently holds only the category label and the side effect below.
            RowColumnPolicy headerPolicy = RowColumnFactory.rowMeasurePolicy(RowArrangements.SPACE_BETWEEN, Alignment.CENTER_VERTICALLY, composer, 54);
            int headerKeyHash = ComposeUtils.compositeKeyHash(composer);
            ComposeApplier headerApplier = composer.applier();
            Modifier headerNodeModifier = ComposeLayoutNode.materialize(composer, headerModifier);
            composer.startNode();
            if (composer.inserting) {
                composer.createNode(nodeFactory);
            } else {
                composer.useNode();
            }
            ComposeNodeSetter.set(composer, setMeasurePolicy, headerPolicy);
            ComposeNodeSetter.set(composer, setApplier, headerApplier);
            if (composer.inserting || !ComposeChangeCheck.matches(composer.rememberedValue(), headerKeyHash)) {
                ComposeSkipCheck.updateKeyHash(headerKeyHash, composer, headerKeyHash, setKeyHash);
            }
            ComposeNodeSetter.set(composer, setModifier, headerNodeModifier);
            String categoryLabel = StringResources.get("offline_focus_category");
            FocusTextStyle categoryStyle = ((ThemeValues) composer.consume(themeKey)).labelStyle;
            LocalKey colorKey = ColorSchemeKey.CURRENT;
            long categoryColor = ((ColorScheme) composer.consume(colorKey)).onSurfaceVariant;
            FocusTextBlock.text(categoryLabel, null, categoryColor, 0L, null, 0L, null, null, 0L, 0, false, 0, 0, categoryStyle, composer, 0, 0, 65530);
            // Remembered values are rebuilt only on first composition or when their inputs change
            Object durationEffect = composer.rememberedValue();
            EmptyMarker empty = RememberSlots.EMPTY;
            // No changed check guards this slot. The StateAction built from onDurationChange and 0
            // on first composition stays in the slot on every later pass, even if a different
            // onDurationChange arrives.
            if (durationEffect == empty) {
                durationEffect = new StateAction(this.onDurationChange, 0);
                composer.updateRememberedValue(durationEffect);
            }
            // Launches the remembered action as a side effect from inside the header row, so it is
            // tied to this position in the tree.
            SideEffects.launch((ActionCallback) durationEffect, composer, 6);
            // Closes the header row node opened above; the flow row that follows is a sibling
            // inside the category column.
            composer.end(true);
            SpacedAligned horizontalSpacing = new SpacedAligned(8.0f, true, defaultUpdater);
            SpacedAligned verticalSpacing = new SpacedAligned(8.0f, true, defaultUpdater);
            List list = this.durationOptions;
            MutableFocusState durationState = this.durationState;
            Map map = this.extras;
            int maxMinutes = this.maxMinutes;
            IntervalState intervalState = this.intervalState;
            MutableFocusState reminderState = this.reminderState;
            MutableFocusState modeState = this.modeState;
            boolean strictAllowed = this.strictAllowed;
            FocusMode focusMode = this.modeSelection;
            // The flow row spaces items by 8 in both directions. Its items come from a composable
            // lambda built around DurationPicker, which receives the options list, extras,
            // maxMinutes, the interval, reminder and mode holders, strictAllowed and the mode
            // selection.
            FlowRow.show(null, horizontalSpacing, verticalSpacing, 0, 0, null, ComposableLambdaFactory.create(110833146, new DurationPicker(list, durationState, map, maxMinutes, intervalState, reminderState, modeState, strictAllowed, focusMode), composer), composer, 1573296, 57);

            // Duration section
            SpacedAligned durationSpacing = ComposeSkipCheck.endNodeAndSpacing(composer, true, 8.0f, true, defaultUpdater);
            MeasurePolicy durationPolicy = LayoutMeasure.columnMeasurePolicy(durationSpacing, startAlignment, composer, 6);
            int durationKeyHash = ComposeUtils.compositeKeyHash(composer);
            ComposeApplier durationApplier = composer.applier();
            Modifier durationModifier = ComposeLayoutNode.materialize(composer, focusLayoutModifier);
            composer.startNode();
            if (composer.inserting) {
                composer.createNode(nodeFactory);
            } else {
                composer.useNode();
            }
            ComposeNodeSetter.set(composer, setMeasurePolicy, durationPolicy);
            ComposeNodeSetter.set(composer, setApplier, durationApplier);
            if (composer.inserting || !ComposeChangeCheck.matches(composer.rememberedValue(), durationKeyHash)) {
                ComposeSkipCheck.updateKeyHash(durationKeyHash, composer, durationKeyHash, setKeyHash);
            }
            ComposeNodeSetter.set(composer, setModifier, durationModifier);
            String durationLabel = StringResources.get("offline_focus_duration");
            FocusTextStyle durationStyle = ((ThemeValues) composer.consume(themeKey)).labelStyle;
            long durationColor = ((ColorScheme) composer.consume(colorKey)).onSurfaceVariant;
            FocusTextBlock.text(durationLabel, null, durationColor, 0L, null, 0L, null, null, 0L, 0, false, 0, 0, durationStyle, composer, 0, 0, 65530);
            Modifier durationRowModifier = SizeKt.fillMaxWidth(focusLayoutModifier, 1.0f);
            // The duration row spaces chips by 6 and top-aligns them; fillMaxWidth above lets the
            // weighted chips divide the full width.
            RowColumnPolicy durationRowPolicy = RowColumnFactory.rowMeasurePolicy(new SpacedAligned(6.0f, true, defaultUpdater), topAlignment, composer, 6);
            int durationRowKeyHash = ComposeUtils.compositeKeyHash(composer);
            ComposeApplier durationRowApplier = composer.applier();
            Modifier durationRowNodeModifier = ComposeLayoutNode.materialize(composer, durationRowModifier);
            composer.startNode();
            if (composer.inserting) {
                composer.createNode(nodeFactory);
            } else {
                composer.useNode();
            }
            ComposeNodeSetter.set(composer, setMeasurePolicy, durationRowPolicy);
            ComposeNodeSetter.set(composer, setApplier, durationRowApplier);
            if (composer.inserting || !ComposeChangeCheck.matches(composer.rememberedValue(), durationRowKeyHash)) {
                ComposeSkipCheck.updateKeyHash(durationRowKeyHash, composer, durationRowKeyHash, setKeyHash);
            }
            ComposeNodeSetter.set(composer, setModifier, durationRowNodeModifier);
            // The replace group wraps the whole chip loop and is closed after it, so the chips as
            // a set occupy one group slot in the duration row.
            composer.startReplaceGroup(-230825522);
            // Preset durations in minutes
            // The fifth preset is 0, so when the interval value is 0 that chip is the selected one.
            Iterator durationIterator = CollectionsKt.listOf(15, 25, 45, 60, 0).iterator();
            FocusSession focusSession = this.focusSession;
            RowWeights rowWeights = RowWeights.INSTANCE;
            while (durationIterator.hasNext()) {
                // The list holds boxed Integers, so each one is unboxed through Number before the
                // comparison with the interval value.
                int minutes = ((Number) durationIterator.next()).intValue();
                long borderColor;
                // A chip is selected when the interval value equals its minutes. A selected chip's
                // border uses the session color when focusSession is present and the scheme's
                // primary when it is not. Unselected chips use its outlineVariant. The rest chips
                // and mode chips repeat this same choice.
                if (intervalState.getIntValue() == minutes) {
                    // On every path, each branch calls composer.startReplaceGroup with a key that
                    // no other call in this body uses and calls composer.end(false) before leaving.
                    // Keep every start matched on every path, including the inner session or
                    // no-session branches.
                    composer.startReplaceGroup(608980864);
                    // ColorBox wraps the session color converted by toColor. It stays null when
                    // there is no session, and that null selects the primary color branch below.
                    ColorBox sessionColor;
                    if (focusSession != null) {
                        sessionColor = new ColorBox(ComposeNodeSetter.toColor(focusSession.color));
                    } else {
                        sessionColor = null;
                    }
                    if (sessionColor == null) {
                        composer.startReplaceGroup(-2058562093);
                        borderColor = ((ColorScheme) composer.consume(ColorSchemeKey.CURRENT)).primary;
                        composer.end(false);
                    } else {
                        // The group is opened and closed empty before the color is assigned. It
                        // keeps the session path structurally distinct from the no-session path,
                        // which reads the color scheme inside its group.
                        composer.startReplaceGroup(-2058564294);
                        composer.end(false);
                        borderColor = sessionColor.value;
                    }
                    composer.end(false);
                } else {
                    composer.startReplaceGroup(609134438);
                    borderColor = ((ColorScheme) composer.consume(ColorSchemeKey.CURRENT)).outlineVariant;
                    composer.end(false);
                }
                // Every chip gets a 1-wide stroke. Only its color differs between selected and
                // unselected.
                BorderSpec border = BorderFactory.stroke(1.0f, borderColor);
                // Weight 1 with fill true gives each of the five chips an equal share of the row.
                // For example, a row 500 wide with 6 spacing leaves (500 - 4*6) / 5 = 95.2 per
                // chip.
                Modifier chipModifier = rowWeights.weight(focusLayoutModifier, 1.0f, true);
                // The checks are joined with | rather than ||, so every composer.changed
                // call runs on each pass. With ||, the later calls would be skipped once an
                // earlier one returned true. The stored callback is replaced when any check is
                // true or the slot holds EMPTY; otherwise the stored one is reused.
                boolean changed = composer.changed(intervalState) | composer.changed(minutes) | composer.changed(reminderState);
                Object onClick = composer.rememberedValue();
                if (changed || onClick == empty) {
                    // The click action receives this chip's minutes plus the interval and reminder
                    // holders, so tapping a chip works on the same state that decides selection
                    // here and feeds the text field below.
                    onClick = new DurationAction(minutes, intervalState, reminderState, 2);
                    composer.updateRememberedValue(onClick);
                }
                // The chip label is a composable lambda built from the chip's minutes and 1, under
                // a fixed key shared by all five chips in the loop.
                ComposableBlock chipLabel = ComposableLambdaFactory.create(864529001, new DurationLabel(minutes, 1), composer);
                FocusChip.show((ActionCallback) onClick, chipLabel, chipModifier, false, null, null, null, null, border, composer, 48, 1528);
            }
            // The first end closes the loop's replace group and the second closes the duration row
            // node, so the text field below is placed in the duration column, beneath the chips.
            composer.end(false);
            composer.end(true);
            // Custom duration input
            // The field shows reminderState's value cast to String; any other value type throws
            // ClassCastException here.
            String reminderText = (String) reminderState.getValue();
            InputOptions inputOptions = new InputOptions(3, 123);
            Modifier inputModifier = SizeKt.fillMaxWidth(focusLayoutModifier, 1.0f);
            // The callback is rebuilt when reminderState or intervalState changes.
            boolean inputChanged = composer.changed(reminderState) | composer.changed(intervalState);
            // The callback is read from and stored into a remembered slot, so a new
            // TextInputChange is created only when the change check or the empty sentinel calls
            // for it.
            Object onValueChange = composer.rememberedValue();
            if (inputChanged || onValueChange == empty) {
                onValueChange = new TextInputChange(12, reminderState, intervalState);
                composer.updateRememberedValue(onValueChange);
            }
            // The remembered object is cast to RestCallback, the callback shape the text field
            // expects for value changes.
            RestCallback valueCallback = (RestCallback) onValueChange;
            ComposableBlock inputLabel = InputSlots.LABEL;
            ComposableBlock inputTrailing = InputSlots.TRAILING;
            // The field spans the full width and uses the fixed label and trailing slots from
            // InputSlots plus the input options built above.
            FocusTextField.show(reminderText, valueCallback, inputModifier, false, null, inputLabel, null, null, null, inputTrailing, false, null, inputOptions, null, true, 0, 0, null, null, composer, 1573248, 12779904, 8220600);

            // Rest reminder section
            SpacedAligned restSpacing = ComposeSkipCheck.endNodeAndSpacing(composer, true, 8.0f, true, defaultUpdater);
            MeasurePolicy restPolicy = LayoutMeasure.columnMeasurePolicy(restSpacing, startAlignment, composer, 6);
            int restKeyHash = ComposeUtils.compositeKeyHash(composer);
            ComposeApplier restApplier = composer.applier();
            Modifier restModifier = ComposeLayoutNode.materialize(composer, focusLayoutModifier);
            // These reassignments fetch the same constants from FocusNodeFactories that were read
            // before the first node, so the rest and mode sections use identical factory and
            // setters.
            nodeFactory = FocusNodeFactories.CONSTRUCTOR;
            composer.startNode();
            if (composer.inserting) {
                composer.createNode(nodeFactory);
            } else {
                composer.useNode();
            }
            setMeasurePolicy = FocusNodeFactories.SET_MEASURE_POLICY;
            ComposeNodeSetter.set(composer, setMeasurePolicy, restPolicy);
            setApplier = FocusNodeFactories.SET_APPLIER;
            ComposeNodeSetter.set(composer, setApplier, restApplier);
            setKeyHash = FocusNodeFactories.SET_KEY_HASH;
            if (composer.inserting || !ComposeChangeCheck.matches(composer.rememberedValue(), restKeyHash)) {
                ComposeSkipCheck.updateKeyHash(restKeyHash, composer, restKeyHash, setKeyHash);
            }
            setModifier = FocusNodeFactories.SET_MODIFIER;
            ComposeNodeSetter.set(composer, setModifier, restModifier);
            String restLabel = StringResources.get("offline_focus_rest_reminder_minutes");
            FocusTextStyle restStyle = ((ThemeValues) composer.consume(ThemeKey.CURRENT)).labelStyle;
            long restColor = ((ColorScheme) composer.consume(ColorSchemeKey.CURRENT)).onSurfaceVariant;
            FocusTextBlock.text(restLabel, null, restColor, 0L, null, 0L, null, null, 0L, 0, false, 0, 0, restStyle, composer, 0, 0, 65530);
            Modifier restRowModifier = SizeKt.fillMaxWidth(focusLayoutModifier, 1.0f);
            // The rest row uses the same 6 spacing and top alignment as the duration row, so its
            // weighted chips and fillers line up with the duration chips.
            RowColumnPolicy restRowPolicy = RowColumnFactory.rowMeasurePolicy(new SpacedAligned(6.0f, true, defaultUpdater), topAlignment, composer, 6);
            int restRowKeyHash = ComposeUtils.compositeKeyHash(composer);
            ComposeApplier restRowApplier = composer.applier();
            Modifier restRowNodeModifier = ComposeLayoutNode.materialize(composer, restRowModifier);
            composer.startNode();
            if (composer.inserting) {
                composer.createNode(nodeFactory);
            } else {
                composer.useNode();
            }
            ComposeNodeSetter.set(composer, setMeasurePolicy, restRowPolicy);
            ComposeNodeSetter.set(composer, setApplier, restRowApplier);
            if (composer.inserting || !ComposeChangeCheck.matches(composer.rememberedValue(), restRowKeyHash)) {
                ComposeSkipCheck.updateKeyHash(restRowKeyHash, composer, restRowKeyHash, setKeyHash);
            }
            ComposeNodeSetter.set(composer, setModifier, restRowNodeModifier);
            composer.startReplaceGroup(-1150608098);
            // Rest reminder choices in minutes; 0 turns the reminder off
            Iterator restIterator = CollectionsKt.listOf(5, 10, 0).iterator();
            while (restIterator.hasNext()) {
                int minutes = ((Number) restIterator.next()).intValue();
                // The 0 choice is the off chip. Its selection and its click action follow
                // different rules from the minute chips.
                boolean off = minutes == 0;
                boolean restActive = this.restActive;
                long borderColor;
                // The off chip is selected when no rest reminder is active. A minute chip is
                // selected only when one is active and restMinutes matches. For example,
                // restActive true and restMinutes 10 selects only the 10 chip, while restActive
                // false with any restMinutes selects only the off chip.
                if (off ? !restActive : restActive && this.restMinutes == minutes) {
                    composer.startReplaceGroup(-2134092831);
                    ColorBox sessionColor;
                    if (focusSession != null) {
                        sessionColor = new ColorBox(ComposeNodeSetter.toColor(focusSession.color));
                    } else {
                        sessionColor = null;
                    }
                    if (sessionColor == null) {
                        composer.startReplaceGroup(1316634962);
                        borderColor = ((ColorScheme) composer.consume(ColorSchemeKey.CURRENT)).primary;
                        composer.end(false);
                    } else {
                        composer.startReplaceGroup(1316632761);
                        composer.end(false);
                        borderColor = sessionColor.value;
                    }
                    composer.end(false);
                } else {
                    composer.startReplaceGroup(-2133939257);
                    borderColor = ((ColorScheme) composer.consume(ColorSchemeKey.CURRENT)).outlineVariant;
                    composer.end(false);
                }
                BorderSpec border = BorderFactory.stroke(1.0f, borderColor);
                Modifier chipModifier = rowWeights.weight(focusLayoutModifier, 1.0f, true);
                RestCallback onRestStart = this.onRestStart;
                RestCallback onRestEnd = this.onRestEnd;
                // As in the duration row, single | keeps all four changed calls running on each
                // pass, so the recorded inputs stay in step even when an earlier check is already
                // true.
                boolean changed = composer.changed(off) | composer.changed(onRestStart) | composer.changed(onRestEnd) | composer.changed(minutes);
                Object onClick = composer.rememberedValue();
                if (changed || onClick == empty) {
                    // Each chip's action receives whether it is the off chip, both rest callbacks
                    // and its minutes.
                    onClick = new RestReminderAction(off, onRestStart, onRestEnd, minutes);
                    composer.updateRememberedValue(onClick);
                }
                // The label lambda receives the minutes, 0 and the off flag, so the off chip can
                // be labelled differently from the minute chips.
                FocusChip.show((ActionCallback) onClick, ComposableLambdaFactory.create(-468270200, new RestReminderLabel(minutes, 0, off), composer), chipModifier, false, null, null, null, null, border, composer, 48, 1528);
            }
            composer.end(false);
            composer.startReplaceGroup(-1150542057);
            // Fillers keep the chips the same width as in the duration row
            for (int i = 0; i < 2; i++) {
                // Three chips and two weighted spacers give five equal weights, the same count as
                // the five duration chips, so each rest chip gets one fifth of the row.
                Spacers.add(composer, rowWeights.weight(focusLayoutModifier, 1.0f, true));
            }
            composer.end(false);
            // Closes the rest row node and then the rest column node, so the mode column opens as
            // a direct child of the outer sheet column.
            composer.end(true);
            composer.end(true);

            // Mode section
            MeasurePolicy modePolicy = LayoutMeasure.columnMeasurePolicy(new SpacedAligned(8.0f, true, defaultUpdater), startAlignment, composer, 6);
            int modeKeyHash = ComposeUtils.compositeKeyHash(composer);
            ComposeApplier modeApplier = composer.applier();
            Modifier modeModifier = ComposeLayoutNode.materialize(composer, focusLayoutModifier);
            nodeFactory = FocusNodeFactories.CONSTRUCTOR;
            composer.startNode();
            if (composer.inserting) {
                composer.createNode(nodeFactory);
            } else {
                composer.useNode();
            }
            setMeasurePolicy = FocusNodeFactories.SET_MEASURE_POLICY;
            ComposeNodeSetter.set(composer, setMeasurePolicy, modePolicy);
            setApplier = FocusNodeFactories.SET_APPLIER;
            ComposeNodeSetter.set(composer, setApplier, modeApplier);
            setKeyHash = FocusNodeFactories.SET_KEY_HASH;
            if (composer.inserting || !ComposeChangeCheck.matches(composer.rememberedValue(), modeKeyHash)) {
                ComposeSkipCheck.updateKeyHash(modeKeyHash, composer, modeKeyHash, setKeyHash);
            }
            setModifier = FocusNodeFactories.SET_MODIFIER;
            ComposeNodeSetter.set(composer, setModifier, modeModifier);
            String modeLabel = StringResources.get("offline_focus_mode");
            FocusTextStyle modeStyle = ((ThemeValues) composer.consume(ThemeKey.CURRENT)).labelStyle;
            long modeColor = ((ColorScheme) composer.consume(ColorSchemeKey.CURRENT)).onSurfaceVariant;
            FocusTextBlock.text(modeLabel, null, modeColor, 0L, null, 0L, null, null, 0L, 0, false, 0, 0, modeStyle, composer, 0, 0, 65530);
            // The mode row, unlike the other rows, has no fillMaxWidth, and its chips get a null
            // modifier instead of a weight.
            RowColumnPolicy modeRowPolicy = RowColumnFactory.rowMeasurePolicy(new SpacedAligned(8.0f, true, defaultUpdater), topAlignment, composer, 6);
            int modeRowKeyHash = ComposeUtils.compositeKeyHash(composer);
            ComposeApplier modeRowApplier = composer.applier();
            Modifier modeRowModifier = ComposeLayoutNode.materialize(composer, focusLayoutModifier);
            composer.startNode();
            if (composer.inserting) {
                composer.createNode(nodeFactory);
            } else {
                composer.useNode();
            }
            ComposeNodeSetter.set(composer, setMeasurePolicy, modeRowPolicy);
            ComposeNodeSetter.set(composer, setApplier, modeRowApplier);
            if (composer.inserting || !ComposeChangeCheck.matches(composer.rememberedValue(), modeRowKeyHash)) {
                ComposeSkipCheck.updateKeyHash(modeRowKeyHash, composer, modeRowKeyHash, setKeyHash);
            }
            ComposeNodeSetter.set(composer, setModifier, modeRowModifier);
            composer.startReplaceGroup(-2070388706);
            // One chip is emitted per FocusMode entry, in declaration order, inside the replace
            // group opened just before the loop.
            for (FocusMode mode : FocusMode.entries) {
                // Strict mode can only be picked when it is allowed
                boolean enabled = strictAllowed || mode != FocusMode.STRICT;
                long borderColor;
                // The selected mode is read from modeState and cast to FocusMode on each
                // iteration. Exactly one chip matches when the state holds one of the entries.
                if ((FocusMode) modeState.getValue() == mode) {
                    composer.startReplaceGroup(-722857695);
                    ColorBox sessionColor;
                    if (focusSession != null) {
                        sessionColor = new ColorBox(ComposeNodeSetter.toColor(focusSession.color));
                    } else {
                        sessionColor = null;
                    }
                    if (sessionColor == null) {
                        composer.startReplaceGroup(-854598638);
                        borderColor = ((ColorScheme) composer.consume(ColorSchemeKey.CURRENT)).primary;
                        composer.end(false);
                    } else {
                        composer.startReplaceGroup(-854600839);
                        composer.end(false);
                        borderColor = sessionColor.value;
                    }
                    composer.end(false);
                } else {
                    composer.startReplaceGroup(-722704121);
                    borderColor = ((ColorScheme) composer.consume(ColorSchemeKey.CURRENT)).outlineVariant;
                    composer.end(false);
                }
                BorderSpec border = BorderFactory.stroke(1.0f, borderColor);
                // The mode's ordinal is passed to the changed check in place of the enum value.
                // The callback is rebuilt when modeState or the ordinal differs from the last
                // pass.
                boolean changed = composer.changed(modeState) | composer.changed(mode.ordinal());
                Object onClick = composer.rememberedValue();
                if (changed || onClick == empty) {
                    // The action receives 26, the chip's mode and modeState.
                    onClick = new ModeSelectAction(26, mode, modeState);
                    composer.updateRememberedValue(onClick);
                }
                // Enabled is false only for STRICT when strictAllowed is false. The disabled chip
                // is still drawn with the same border rule as the others.
                FocusChip.show((ActionCallback) onClick, ComposableLambdaFactory.create(1498706126, new ModeLabel(0, mode), composer), null, enabled, null, null, null, null, border, composer, 48, 1524);
            }
            composer.end(false);
            // Closes the mode row, so the description and the optional card that follow sit in the
            // mode column under the chips.
            composer.end(true);
            // Ordinal 0 shows the normal description and ordinal 1 the strict one. Any other
            // ordinal calls WhenErrors.noBranch and returns null without drawing the description,
            // card or button.
            int ordinal = ((FocusMode) modeState.getValue()).ordinal();
            String modeDescription;
            if (ordinal != 0) {
                if (ordinal != 1) {
                    WhenErrors.noBranch();
                    return null;
                }
                modeDescription = StringResources.get("offline_focus_mode_strict_desc");
            } else {
                modeDescription = StringResources.get("offline_focus_mode_normal_desc");
            }
            FocusTextStyle descriptionStyle = ((ThemeValues) composer.consume(ThemeKey.CURRENT)).bodyStyle;
            long descriptionColor = ((ColorScheme) composer.consume(ColorSchemeKey.CURRENT)).onSurfaceVariant;
            FocusTextBlock.text(modeDescription, null, descriptionColor, 0L, null, 0L, null, null, 0L, 0, false, 0, 0, descriptionStyle, composer, 0, 0, 65530);
            // The info card carrying onStrictInfo appears only when strict is not allowed. The
            // else branch opens an empty group under a different key, so both paths reach the
            // end(false) call after it.
            if (!strictAllowed) {
                composer.startReplaceGroup(-1297899358);
                // The info card has 24 rounded corners. Its content lambda wraps StrictInfoContent
                // with onStrictInfo, so that callback is reachable only from this card.
                CornerShape infoShape = Shapes.rounded(24.0f);
                ComposableBlock strictInfo = ComposableLambdaFactory.create(1165944142, new StrictInfoContent(25, this.onStrictInfo), composer);
                FocusComponents.card(null, infoShape, 0L, 0.28f, 0.0f, 0.0f, strictInfo, composer, 1575936, 53);
            } else {
                composer.startReplaceGroup(-1366873924);
            }
            composer.end(false);
            // Closes the mode column; the button and spacer that follow are direct children of the
            // outer sheet column.
            composer.end(true);

            // Start button
            Integer startLimit = this.startLimit;
            String startLabel;
            if (focusSession != null) {
                String sessionName = focusSession.name;
                if (startLimit == null || startLimit.intValue() != 0) {
                    startLabel = StringResources.get("offline_focus_start_button_format", startLimit != null ? startLimit.intValue() : intervalState.getIntValue(), sessionName);
                } else {
                    startLabel = StringResources.get("offline_focus_start_button_unlimited_format", sessionName);
                }
            } else {
                startLabel = StringResources.get("offline_focus_start");
            }
            Modifier buttonModifier = SizeKt.fillMaxWidth(focusLayoutModifier, 1.0f);
            FocusActionCallback onStartClick = this.onStartClick;
            // intervalState is not among these checks, because StartAction does not receive it.
            // The label above still reads it directly.
            boolean startChanged = composer.changed(startLimit) | composer.changed(durationState) | composer.changed(modeState) | composer.changed(onStartClick) | composer.changed(this.onCompleted);
            Object onStart = composer.rememberedValue();
            // StartAction receives startLimit, durationState, onStartClick, modeState and
            // onCompleted. It is rebuilt when the check on any of them is true, or when the slot
            // is empty.
            if (startChanged || onStart == empty) {
                onStart = new StartAction(startLimit, durationState, onStartClick, modeState, this.onCompleted, 3);
                composer.updateRememberedValue(onStart);
            }
            ActionCallback startCallback = (ActionCallback) onStart;
            boolean startEnabled = this.startEnabled;
            ButtonStyle buttonStyle = ButtonStyle.Primary;
            // The button spans the full width, uses the primary style, and is enabled according to
            // startEnabled alone.
            FocusComponents.button(startLabel, startCallback, buttonModifier, startEnabled, false, buttonStyle, null, composer, 196992, 80);
            // A 10-high spacer after the button adds space at the bottom of the sheet, on top of
            // the 10 vertical padding.
            Spacers.add(composer, SizeKt.height(focusLayoutModifier, 10.0f));
            // Closes the outer sheet column opened first in this body. This is the last of the
            // seven end(true) calls.
            composer.end(true);
        } else {
            // When nothing relevant changed, the composer keeps the previously emitted tree for
            // this group and none of the code above runs.
            composer.skipToGroupEnd();
        }
        // Unit.INSTANCE is returned on both the executed and the skipped path.
        return Unit.INSTANCE;
    }
}
