package jp.valdefen.siwa;

public final class R {
}
