// Stand-in for TapIt's log switch (com.tapit.core.TapItLog): the stand-in SDK logs nothing.
package com.tapit.core;

public class TapItLog {
	public static void setShowLog(boolean showLog) {
	}
}
