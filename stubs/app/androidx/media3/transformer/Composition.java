// Stand-in for media3-transformer's Composition: what an export was made from.
package androidx.media3.transformer;

public final class Composition {}
