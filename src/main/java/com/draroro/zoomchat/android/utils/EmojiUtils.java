/*
 * Converts emoticon codes in chat text to img tags whose src is a name such as ic_1, and converts
 * tags back to codes. Each method runs a fixed sequence of regex replaceAll calls on its input
 * string and keeps no state between calls.
 */
package com.draroro.zoomchat.android.utils;

public class EmojiUtils {

	/**
	 * Each replaceAll scans the whole string as changed by the calls before it, so longer codes
	 * must come before shorter codes they contain. For example, "3:)" becomes ic_25 at the second
	 * call, before the ":)" rule runs; if the order were reversed, the text would become "3"
	 * followed by the ic_2 tag. A null tag throws at the first call.
	 */
	public static String convertTag(String tag) {
		tag = tag.replaceAll(":-D", "<img src=\"ic_1\"/>");
		tag = tag.replaceAll("3:\\)", "<img src=\"ic_25\"/>");
		tag = tag.replaceAll(":-\\)", "<img src=\"ic_2\"/>");
		tag = tag.replaceAll(":\\)", "<img src=\"ic_2\"/>");
		tag = tag.replaceAll("\\(talk\\)", "<img src=\"ic_3\"/>");
		tag = tag.replaceAll(";\\)", "<img src=\"ic_4\"/>");
		tag = tag.replaceAll("\\(love\\)", "<img src=\"ic_5\"/>");
		tag = tag.replaceAll(":\\*", "<img src=\"ic_6\"/>");
		tag = tag.replaceAll(":\\(", "<img src=\"ic_7\"/>");
		// Only matches an uppercase O, so ">:o" and "|-o" further down are not affected by this
		// rule.
		tag = tag.replaceAll(":O", "<img src=\"ic_8\"/>");
		tag = tag.replaceAll("\\.\\_\\.", "<img src=\"ic_9\"/>");
		tag = tag.replaceAll(":-\\!", "<img src=\"ic_10\"/>");
		// Does not match ":-P" because of the hyphen, and does not match ":poop" because the match
		// is case-sensitive.
		tag = tag.replaceAll(":P", "<img src=\"ic_11\"/>");
		tag = tag.replaceAll(":-P", "<img src=\"ic_12\"/>");
		tag = tag.replaceAll(":-\\\\", "<img src=\"ic_14\"/>");
		tag = tag.replaceAll(":\\?", "<img src=\"ic_15\"/>");
		tag = tag.replaceAll("\\(\\:\\|", "<img src=\"ic_16\"/>");
		tag = tag.replaceAll(":\\/", "<img src=\"ic_17\"/>");
		tag = tag.replaceAll(":3", "<img src=\"ic_18\"/>");
		tag = tag.replaceAll(":\\>\\<", "<img src=\"ic_19\"/>");
		tag = tag.replaceAll(":'\\(", "<img src=\"ic_20\"/>");
		tag = tag.replaceAll("\\|-\\)", "<img src=\"ic_21\"/>");
		tag = tag.replaceAll("\\|-o", "<img src=\"ic_22\"/>");
		// The lookbehind keeps the "/> end of a tag written above from being read as ">:o".
		tag = tag.replaceAll("(?<!\"/)>:o", "<img src=\"ic_23\"/>");
		tag = tag.replaceAll(":X", "<img src=\"ic_24\"/>");
		// Matches only the literal typed text "<heart>". Tags written by earlier calls start with
		// "<img", so they can never match here.
		tag = tag.replaceAll("<heart>", "<img src=\"ic_26\"/>");
		tag = tag.replaceAll(":h", "<img src=\"ic_27\"/>");
		tag = tag.replaceAll("\\(\\*\\)", "<img src=\"ic_28\"/>");
		tag = tag.replaceAll("\\(8\\)", "<img src=\"ic_29\"/>");
		tag = tag.replaceAll(":poop", "<img src=\"ic_30\"/>");
		tag = tag.replaceAll("\\(y\\)", "<img src=\"ic_31\"/>");
		tag = tag.replaceAll("\\(n\\)", "<img src=\"ic_32\"/>");
		tag = tag.replaceAll("\\(G\\)", "<img src=\"ic_33\"/>");
		tag = tag.replaceAll("\\(P\\)", "<img src=\"ic_34\"/>");
		tag = tag.replaceAll("\\(D\\)", "<img src=\"ic_35\"/>");
		tag = tag.replaceAll("\\(co\\)", "<img src=\"ic_36\"/>");
		tag = tag.replaceAll("\\(I\\)", "<img src=\"ic_13\"/>");

		// Text with no codes comes back unchanged, and an empty string returns empty.
		return tag;
	}

	/**
	 * Strips paragraph markup, turns &nbsp; into a space, then maps img tags back to codes. The
	 * patterns only match tags that end in "> with no slash, so the "/> form that convertTag
	 * writes stays as it is here.
	 */
	public static String reverseConversion(String text) {
		text = text.replaceAll("<p>", "");
		text = text.replaceAll("</p>", "");

		text = text.replaceAll("<p dir=ltr>", "");
		text = text.replaceAll("&nbsp;", " ");

		text = text.replaceAll("<p dir=ltr>", "");
		// In a replaceAll replacement, a backslash makes the next character literal. So "3:\\)"
		// writes "3:)", and "\\(talk\\)" writes "(talk)".
		text = text.replaceAll("<img src=\"ic_25\">", "3:\\)");
		text = text.replaceAll("<img src=\"ic_1\">", ":-D");

		text = text.replaceAll("<img src=\"ic_2\">", ":-\\)");
		text = text.replaceAll("<img src=\"ic_2\">", ":\\)");
		text = text.replaceAll("<img src=\"ic_3\">", "\\(talk\\)");

		text = text.replaceAll("<img src=\"ic_4\">", "\\;\\)");
		text = text.replaceAll("<img src=\"ic_5\">", "\\(love\\)");

		text = text.replaceAll("<img src=\"ic_6\">", ":\\*");
		text = text.replaceAll("<img src=\"ic_7\">", ":\\(");
		text = text.replaceAll("<img src=\"ic_8\">", ":O");
		text = text.replaceAll("<img src=\"ic_9\">", "\\.\\_\\.");
		text = text.replaceAll("<img src=\"ic_10\">", ":-\\!");

		text = text.replaceAll("<img src=\"ic_11\">", ":P");
		text = text.replaceAll("<img src=\"ic_12\">", ":-P");

		// The Java literal holds ":-" followed by two backslashes. As a replacement this writes
		// ":-\", the same code that the matching rule in convertTag reads.
		text = text.replaceAll("<img src=\"ic_14\">", ":-\\\\");

		text = text.replaceAll("<img src=\"ic_15\">", ":\\?");

		text = text.replaceAll("<img src=\"ic_16\">", "\\(\\:\\|");
		text = text.replaceAll("<img src=\"ic_17\">", ":\\/");
		text = text.replaceAll("<img src=\"ic_18\">", ":3");
		text = text.replaceAll("<img src=\"ic_19\">", ":\\>\\<");

		text = text.replaceAll("<img src=\"ic_20\">", ":'\\(");
		text = text.replaceAll("<img src=\"ic_21\">", "\\|-\\)");
		text = text.replaceAll("<img src=\"ic_22\">", "\\|-o");
		// Needs no escaping, because ">" and ":" have no special meaning in a replacement string.
		text = text.replaceAll("<img src=\"ic_23\">", ">:o");
		text = text.replaceAll("<img src=\"ic_24\">", ":X");
		text = text.replaceAll("<img src=\"ic_26\">", "<heart>");
		text = text.replaceAll("<img src=\"ic_27\">", ":h");
		text = text.replaceAll("<img src=\"ic_28\">", "\\(\\*\\)");
		text = text.replaceAll("<img src=\"ic_29\">", "\\(8\\)");
		text = text.replaceAll("<img src=\"ic_30\">", ":poop");
		text = text.replaceAll("<img src=\"ic_31\">", "\\(y\\)");
		text = text.replaceAll("<img src=\"ic_32\">", "\\(n\\)");
		text = text.replaceAll("<img src=\"ic_33\">", "\\(G\\)");
		text = text.replaceAll("<img src=\"ic_34\">", "\\(P\\)");
		text = text.replaceAll("<img src=\"ic_35\">", "\\(D\\)");
		text = text.replaceAll("<img src=\"ic_36\">", "\\(co\\)");
		text = text.replaceAll("<img src=\"ic_13\">", "\\(I\\)");
		return text;
	}
}
