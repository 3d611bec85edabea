/*
 * Loads a STANDARD.SELECTION record for the given key and turns each of its field groups into a
 * FieldDefinition. The constructor asks the superclass for the listed columns as one map per
 * field. It numbers the maps from 1 so each definition can read keys of the form COLUMN:n:1. Each
 * definition parses the validation program into a base type, allowed values and an input flag, and
 * marks audit, multi-valued and sub-valued fields.
 */
package com.fendenor.irf.ofs.aa.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StandardSelection extends AbstractEntity
{
    private List<FieldDefinition> fields = new ArrayList<FieldDefinition>();

    public StandardSelection(String key, IRecordHelper recordHelper)
    {
        super("STANDARD.SELECTION", key, recordHelper);
        String[] fields =
            {
                "SYS.FIELD.NAME",
                "SYS.TYPE",
                "SYS.FIELD.NO",
                "SYS.VAL.PROG",
                "SYS.CONVERSION",
                "SYS.ALT.INDEX",
                "SYS.IDX.FILE",
                "SYS.SINGLE.MULT",
                "SYS.LANG.FIELD",
                "SYS.GENERATED",
                "SYS.GENERATED",
                "SYS.CNV.TYPE",
                "SYS.REL.FILE",
            };
        List<Map<String, String>> list = super.getFieldGroupList(fields);
        // Starts at 1 because the key suffix index is 1-based, so the first map is read with :1:1.
        int idx = 1;
        for (Map<String, String> mv : list)
        {
            FieldDefinition field = new FieldDefinition(mv, idx);
            this.fields.add(field);
            idx++;
        }
    }

    /**
     * Names compared exactly against each field name to set auditField.
     */
    protected static final String[] AUDIT_FIELDS =
        { "RECORD.STATUS", "CURR.NO", "INPUTTER", "DATE.TIME", "AUTHORISER", "CO.CODE", "DEPT.CODE", "AUDITOR.CODE",
            "AUDIT.DATE.TIME" };

    public List<FieldDefinition> getFields()
    {
        return fields;
    }

    /**
     * Non-static inner class, so creating one needs an enclosing StandardSelection.
     */
    public class FieldDefinition implements Comparable<FieldDefinition>
    {
        private String name;
        private String type;
        private boolean multi;
        private final boolean sub;
        private int position;
        private final boolean inputtable;
        private final String baseType;
        private final String[] allowedValues;
        private final boolean auditField;
        private final String dataType;

        /**
         * Only used when no allowed-value list is present: IN2D maps to date, IN2 to NUMERIC, and
         * any other base type, null included, to alphanumeric.
         */
        private final String determineDataType()
        {
            String type = "alphanumeric";
            if ("IN2D".equals(baseType))
            {
                return "date";
            }
            else if ("IN2".equals(baseType))
            {
                return "NUMERIC";
            }
            return type;
        }

        public FieldDefinition(Map<String, String> map, int idx)
        {
            setName(map.get("SYS.FIELD.NAME:" + idx + ":1"));
            setType(map.get("SYS.TYPE:" + idx + ":1"));
            // Without a validation program the array holds one null, so baseType is null and the
            // field counts as inputtable and alphanumeric.
            String valProg[] = new String[1];
            if (map.get("SYS.VAL.PROG:" + idx + ":1") != null)
                valProg = map.get("SYS.VAL.PROG:" + idx + ":1").split("&");
            String flags = "";
            // The text is split on &: part 0 is the base type, part 1 the allowed values and part
            // 2 the flags. For example, IN2&A_B&NOINPUT gives base type IN2, allowed values A and
            // B, data type alphanumeric, and not inputtable.
            if (valProg.length > 2)
                flags = valProg[2];
            inputtable = !flags.contains("NOINPUT");
            baseType = valProg[0];
            if (valProg.length > 1 && "IN2".equals(baseType))
            {
                allowedValues = valProg[1].split("_");
                dataType = "alphanumeric";
            }

            else
            {
                allowedValues = null;
                dataType = determineDataType();
            }
            // Multi-valued only for exactly M and sub-valued only for exactly S; a missing value
            // gives false.
            multi = "M".equals(map.get("SYS.SINGLE.MULT:" + idx + ":1"));
            sub = "S".equals(map.get("SYS.LANG.FIELD:" + idx + ":1"));
            // An absent or non-numeric field number leaves position at 0.
            try
            {
                this.position = Integer.parseInt(map.get("SYS.FIELD.NO:" + idx + ":1"));
            }
            catch (Exception e)
            {
            }
            List<String> audit = new ArrayList<String>();
            for (String tmp : AUDIT_FIELDS)
            {
                audit.add(tmp);
            }
            auditField = audit.contains(this.name);
        }

        public String getName()
        {
            return this.name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public String getType()
        {
            return type;
        }

        public void setType(String type)
        {
            this.type = type;
        }

        public boolean isMulti()
        {
            return this.multi;
        }

        public void setMulti(boolean multi)
        {
            this.multi = multi;
        }

        @Override
        public int compareTo(FieldDefinition o)
        {
            // Orders by position ascending, with unnumbered fields sorting at position 0.
            return this.getPosition() - o.getPosition();
        }

        public int getPosition()
        {
            return position;
        }

        public void setPosition(int position)
        {
            this.position = position;
        }

        public boolean isInputtable()
        {
            return inputtable;
        }

        public String getBaseType()
        {
            return baseType;
        }

        public String[] getAllowedValues()
        {
            return allowedValues;
        }

        public boolean isAuditField()
        {
            return auditField;
        }

        public String getDataType()
        {
            return dataType;
        }

        public boolean isSub()
        {
            return sub;
        }
    }

}
