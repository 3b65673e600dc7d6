// Stand-in for kotlin.ResultKt: hands throwOnFailure on to the standard library.
package unnamed;

public final class ResultsKt {
    private ResultsKt() {
    }

    public static void throwOnFailure(Object value) {
        kotlin.ResultKt.throwOnFailure(value);
    }
}
