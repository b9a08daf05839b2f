package com.linecorp.nova.android;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
}
