package unnamed;

import java.util.List;

/** Java, so that the sheet reads entries as a static field. */
public enum FocusMode {
    NORMAL,
    STRICT;

    public static final List<FocusMode> entries = List.of(values());
}
