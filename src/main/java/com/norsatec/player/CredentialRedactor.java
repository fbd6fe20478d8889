/*
 * Supplies the replacement text for each credential match during Regex.replace; it holds no state,
 * so the single shared INSTANCE can serve every call.
 */
package com.norsatec.player;

// Replaces a matched credential assignment with "<name>=***".
final class CredentialRedactor extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public static final CredentialRedactor INSTANCE = new CredentialRedactor(1);

    @Override
    public final Object invoke(Object o) {
        kotlin.text.MatchResult match = (kotlin.text.MatchResult) o;
        // Index 0 of getGroupValues is the whole match, so index 1 is the first capture group; for
        // the match password: "x" this yields password=***.
        return (String) ((java.util.List<String>) match.getGroupValues()).get(1) + "=***";
    }

    public CredentialRedactor(int arity) {
        super(arity);
    }
}
