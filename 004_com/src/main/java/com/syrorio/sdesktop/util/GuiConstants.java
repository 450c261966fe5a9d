package com.syrorio.sdesktop.util;

public interface GuiConstants {
}
