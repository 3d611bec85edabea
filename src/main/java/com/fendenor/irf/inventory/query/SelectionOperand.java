/*
 * Selection operators, each carrying a code that toString returns; every code equals its name
 * except Empty's, which is blank.
 */
package com.fendenor.irf.inventory.query;

public enum SelectionOperand {
	EQ("EQ"),
	NE("NE"),
	LK("LK"),
	UL("UL"),
	GT("GT"),
	GE("GE"),
	LT("LT"),
	LE("LE"),
	Empty(""),
	CT("CT"),
	RG("RG"),
    NR("NR"), 
    NC("NC"),
    BW("BW"),
    EW("EW"),
    DNBW("DNBW"),
    DNEW("DNEW"),
    SAID("SAID");

    private final String code;

    private SelectionOperand(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }

    /**
     * Looks up a code ignoring case, so "eq" gives EQ; unmatched or null text returns null.
     */
    public static SelectionOperand fromString(String text) {
        for (SelectionOperand b : SelectionOperand.values()) {
        	if (b.code.equalsIgnoreCase(text)) { 
                return b;
            }
        }
        return null;
    }
}
