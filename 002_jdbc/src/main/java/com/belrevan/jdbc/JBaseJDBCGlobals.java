/*
 * Shared constants for the JDBC driver. There are three delimiter chars in a long form and a
 * one-byte short form, each also wrapped as a one-character String, plus a nested TYPES class of
 * integer data-type codes. Classes get them unqualified by implementing the interface, as
 * JBaseJDBCPreparedStatement does, or by qualified reference. The interface declares no methods
 * and no mutable state, so call order never matters.
 */
package com.belrevan.jdbc;

public interface JBaseJDBCGlobals {

	/**
	 * Interface fields are implicitly public, static and final, so these chars are visible
	 * driver-wide without the public modifier. 0xF8FE lies in the Unicode Private Use Area (U+E000
	 * to U+F8FF), where no standard character is assigned, one below that area's last code point.
	 */
	static final char CHAR_AM = (char) 0xf8fe;		//0xf8fe
	/**
	 * The three long-form values count down by one (0xF8FE, 0xF8FD, 0xF8FC), so a range test from
	 * CHAR_SM up to CHAR_AM covers exactly these three chars and no other.
	 */
	static final char CHAR_VM = (char) 0xf8fd;		//0xf8fd
	static final char CHAR_SM = (char) 0xf8fc;		//0xf8fc
	/**
	 * Each String holds one char, the matching constant above, so AM.length() is 1. Because new
	 * String builds a fresh object, AM is never the same reference as a literal with that char, so
	 * compare with equals, indexOf or split rather than ==. Unlike the chars, these Strings are
	 * not compile-time constants and can't be used as case labels in a switch on String.
	 */
	static final String AM = new String( new char[] { CHAR_AM } );
	static final String VM = new String( new char[] { CHAR_VM } );
	static final String SM = new String( new char[] { CHAR_SM } );

	/**
	 * Each short form is the low byte of its long form: 0xF8FE minus 0xF800 is 0xFE, and the same
	 * offset maps 0xF8FD to 0xFD and 0xF8FC to 0xFC. All three are below 0x100, so each is one
	 * byte in ISO-8859-1, which cannot encode the long forms at all.
	 */
	static final char SHORT_CHAR_AM = (char) 0xfe;	//0xfe
	static final char SHORT_CHAR_VM = (char) 0xfd;	//0xfd
	static final char SHORT_CHAR_SM = (char) 0xfc;	//0xfc
	/**
	 * These wrap the short chars the same way AM, VM and SM wrap the long ones. SHORT_AM and AM
	 * differ, so searching text for AM won't find SHORT_AM, and code that must accept both forms
	 * has to test each one.
	 */
	static final String SHORT_AM = new String( new char[] { SHORT_CHAR_AM } );
	static final String SHORT_VM = new String( new char[] { SHORT_CHAR_VM } );
	static final String SHORT_SM = new String( new char[] { SHORT_CHAR_SM } );

	/**
	 * Being nested in an interface, this class is implicitly static and public, so outside code
	 * writes JBaseJDBCGlobals.TYPES.DT_TYPE_ and implementers can write TYPES.DT_TYPE_. Every code
	 * is a distinct int from 0 to 191 and a compile-time constant, so codes work as switch case
	 * labels. A new code must take an unused value, or any switch listing both codes fails to
	 * compile with a duplicate label.
	 */
	public static final class TYPES {
		/**
		 * The first block runs 0 to 35 with every value used, one per constant in declaration
		 * order.
		 */
		public static final int DT_TYPE_Z_                     = 0;
		public static final int DT_TYPE_V_                     = 1;
		public static final int DT_TYPE_BU_                    = 2;
		public static final int DT_TYPE_WU_                    = 3;
		public static final int DT_TYPE_LU_                    = 4;
		public static final int DT_TYPE_QU_                    = 5;
		public static final int DT_TYPE_B_                     = 6;
		public static final int DT_TYPE_W_                     = 7;
		public static final int DT_TYPE_L_                     = 8;
		public static final int DT_TYPE_Q_                     = 9;
		public static final int DT_TYPE_F_                     = 10;
		public static final int DT_TYPE_D_                     = 11;
		public static final int DT_TYPE_FC_                    = 12;
		public static final int DT_TYPE_DC_                    = 13;
		public static final int DT_TYPE_T_                     = 14;
		public static final int DT_TYPE_NU_                    = 15;
		public static final int DT_TYPE_NL_                    = 16;
		public static final int DT_TYPE_NLO_                   = 17;
		public static final int DT_TYPE_NR_                    = 18;
		public static final int DT_TYPE_NRO_                   = 19;
		public static final int DT_TYPE_NZ_                    = 20;
		public static final int DT_TYPE_P_                     = 21;
		public static final int DT_TYPE_ZI_                    = 22;
		public static final int DT_TYPE_ZEM_                   = 23;
		public static final int DT_TYPE_DSC_                   = 24;
		public static final int DT_TYPE_OU_                    = 25;
		public static final int DT_TYPE_O_                     = 26;
		public static final int DT_TYPE_G_                     = 27;
		public static final int DT_TYPE_H_                     = 28;
		public static final int DT_TYPE_GC_                    = 29;
		public static final int DT_TYPE_HC_                    = 30;
		public static final int DT_TYPE_CIT_                   = 31;
		public static final int DT_TYPE_BPV_                   = 32;
		public static final int DT_TYPE_BLV_                   = 33;
		public static final int DT_TYPE_VU_                    = 34;
		public static final int DT_TYPE_ADT_                   = 35;                    // ARG_TYPE
		/**
		 * 37 follows 35 directly. No constant takes 36, and 38 to 45 also stay unassigned before
		 * the next block, so a table indexed by code must allow for empty slots.
		 */
		public static final int DT_TYPE_VT_                    = 37;
		
		/**
		 * The second block runs 46 to 64, again without gaps.
		 */
		public static final int DT_TYPE_TIME_                  = 46;                    // TIME()
		public static final int DT_TYPE_RFA_                   = 47;                    // RFA
		public static final int DT_TYPE_GROUP_                 = 48;                    // GROUP
		public static final int DT_TYPE_RECORD_                = 49;                    // RECORD
		public static final int DT_TYPE_TYPICAL_               = 50;                    // TYPICAL
		public static final int DT_TYPE_FILLER_                = 51;                    // FILLER
		public static final int DT_TYPE_VARIANT_               = 52;                    // VARIANT
		public static final int DT_TYPE_CASE_                  = 53;                    // CASE 
		public static final int DT_TYPE_INGTIME_               = 54;                    // TIME
		public static final int DT_TYPE_ADAD_                  = 55;                    // Ascii Date
		public static final int DT_TYPE_ADAT_                  = 56;                    // Ascii Time
		public static final int DT_TYPE_ORATIME_               = 57;                    // OracleTime
		public static final int DT_TYPE_LOGICAL_               = 58;
		public static final int DT_TYPE_STRDSC_                = 59;                    // String
		public static final int DT_TYPE_APDT_DSC_              = 60;
		public static final int DT_TYPE_INTDATE_               = 61;
		public static final int DT_TYPE_CADB_DATE_             = 62;
		public static final int DT_TYPE_CADB_TIME_             = 63;
		public static final int DT_TYPE_CADB_TMSTAMP_          = 64;
		
		/**
		 * The third block starts at 101, leaving 65 to 100 unused, and runs to 191 with two holes,
		 * at 117 and 149.
		 */
		public static final int DT_TYPE_LS_                    = 101;                   // LS, termination is usually LF
		public static final int DT_TYPE_WS_                    = 102;                   // WS, prefixed with unsigned W number of chars
		public static final int DT_TYPE_BS_                    = 103;                   // BS. prefixed with unsigned B number of chars
		public static final int DT_TYPE_QS_                    = 104;
		public static final int DT_TYPE_SYB_TIME_              = 105;
		public static final int DT_TYPE_YDB_DATE6_             = 106;                   // YDB date as 6 chars
		public static final int DT_TYPE_YDB_DATE8_             = 107;                   // YDB Date as 8 chars
		public static final int DT_TYPE_CSTRING_               = 108;                   // C string, NULL chars terminated
		public static final int DT_TYPE_INF_DATE_              = 109;
		public static final int DT_TYPE_INF_DECIMAL_           = 110;
		public static final int DT_TYPE_INF_DATETIME_          = 111;
		public static final int DT_TYPE_INF_INTERVAL_          = 112;
		public static final int DT_TYPE_INF_MONEY_             = 113;
		public static final int DT_TYPE_SYB_MONEY_             = 114;                   // IEEE D Sybase Money (floating point form)
		public static final int DT_TYPE_SYB_SMONEY_            = 115;
		public static final int DT_TYPE_ING_MONEY_             = 116;                   // Ingres Money (Packed decimal w/pad byte)
		public static final int DT_TYPE_CV_DATETIME_           = 118;
		public static final int DT_TYPE_SYB_TIME4_             = 119;
		public static final int DT_TYPE_SYB_NUMERIC_           = 120;                   // WSQL Numeric type	
		public static final int DT_TYPE_IEEE_D_                = 121;                   // SQL return for Real
		public static final int DT_TYPE_IEEE_F_                = 122;                   // SQL return for Float
		public static final int DT_TYPE_ODBC_DATE_             = 123;                   // ODBC date with kilo-seconds since jan 1 1970
		public static final int DT_TYPE_ODBC_TIME_             = 124;
		public static final int DT_TYPE_ODBC_TIMESTAMP_        = 125;
		public static final int DT_TYPE_INT6_                  = 126;
		public static final int DT_TYPE_SINT6_                 = 127;
		public static final int DT_TYPE_INT3_                  = 128;
		public static final int DT_TYPE_SINT3_                 = 129;
		public static final int DT_TYPE_OLEDATE_               = 130;                   // DBMS_OLE currency
		public static final int DT_TYPE_BIT_                   = 131;
		public static final int DT_TYPE_UNICODE_               = 132;
		public static final int DT_TYPE_MSSQL_NUMERIC_         = 133;
		public static final int DT_TYPE_NUMERIC_CSTRING_       = 134;
		public static final int DT_TYPE_BASEDDATE_             = 135;
		public static final int DT_TYPE_STR_DATE_              = 136;
		public static final int DT_TYPE_STR_DATETIME_          = 137;
		public static final int DT_TYPE_STR_TIME_              = 138;
		public static final int DT_TYPE_DB400_DATE_            = 139;
		public static final int DT_TYPE_DB400_DATETIME_        = 140;
		public static final int DT_TYPE_DB400_TIME_            = 141;
		public static final int DT_TYPE_ISAM_DECIMAL_          = 142;
		public static final int DT_TYPE_OLE_NUMERIC_           = 143;
		public static final int DT_TYPE_FIXED_CSTRING_         = 144;
		public static final int DT_TYPE_OLE_DECIMAL_           = 145;
		public static final int DT_TYPE_TANDEM_DATE_           = 146;
		public static final int DT_TYPE_TANDEM_TIME_           = 147;
		public static final int DT_TYPE_TANDEM_DATETIME_       = 148;
		public static final int DT_TYPE_LUS_                   = 150;
		public static final int DT_TYPE_WUS_                   = 151;
		public static final int DT_TYPE_BUS_                   = 152;
		public static final int DT_TYPE_DATE6_                 = 153;                       // for INTERSE
		public static final int DT_TYPE_DATE8_                 = 154;                       // CCYYMMDD
		public static final int DT_TYPE_SBIT_                  = 155;
		public static final int DT_TYPE_TSE_                   = 156;                       // BigEndian account type #
		public static final int DT_TYPE_LSE_                   = 157;                       // LittleEndian
		public static final int DT_TYPE_PADDED_STR_DATE_       = 158;                       // DT_TYPE_STR_DATE with length padded (INTERSE)
		/**
		 * 158 to 160 follow the same DATE, DATETIME, TIME order as STR_DATE, STR_DATETIME and
		 * STR_TIME at 136 to 138, so each padded code equals its unpadded code plus 22.
		 */
		public static final int DT_TYPE_PADDED_STR_DATETIME_   = 159;
		public static final int DT_TYPE_PADDED_STR_TIME_       = 160;
		public static final int DT_TYPE_UINT6_                 = 161;
		public static final int DT_TYPE_NUMSTR_BDN_            = 162;
		public static final int DT_TYPE_PH_DATE_               = 163;                       // Persian date YYYY/MM/DD where accepted delimiters are '/' and '.'
		public static final int DT_TYPE_J_DATE_                = 164;
		public static final int DT_TYPE_TEXT_                  = 165;
		public static final int DT_TYPE_IMAGE_                 = 166;
		
		public static final int DT_TYPE_EXPOSED_ORATIME_       = 167;
		public static final int DT_TYPE_MVS_DATE_              = 168;
		public static final int DT_TYPE_MVS_TIME_              = 169;
		public static final int DT_TYPE_MVS_DATETIME_          = 170;
		public static final int DT_TYPE_BITS_                  = 171;
		public static final int DT_TYPE_BITSU_                 = 172;
		public static final int DT_TYPE_SAPIENCE_DATE_         = 173;
		public static final int DT_TYPE_SAPIENCE_MONTH_YEAR_   = 174;//Same as SAPIENCE_DATE, but time is truncated to minute. (relevant for PERIOD)
		public static final int DT_TYPE_SAPIENCE_YEAR_         = 175;//Same as SAPIENCE_MONTH_YEAR, but month does not exist. (relevant for PERIOD)
		public static final int DT_TYPE_SAPIENCE_HEBREW_STR_   = 176;// Special conversion routine required.
		public static final int DT_TYPE_MAGIC_PC_TIME_         = 177;
		public static final int DT_TYPE_MAGIC_PC_DATE_         = 178;
		public static final int DT_TYPE_BTRIEVE_DATE_          = 179;                      // usage depends on BTRIVE in DATE() (IN_TDATE)
		public static final int DT_TYPE_BTRIEVE_TIME_          = 180;                      // usage depends on BTRIVE in TIME() (IN_TTIME)
		public static final int DT_TYPE_STRING_7BIT_           = 181;                      // BS (variable) and FIXED (N == 0) strings with 7 bit storage
		public static final int DT_TYPE_VT4_                   = 182;                      // VT with 4 bytes charCount
		public static final int DT_TYPE_CLOB_                  = 183;
		public static final int DT_TYPE_BLOB_                  = 184;
		public static final int DT_TYPE_STRUCT_                = 185;
		public static final int DT_TYPE_OBJECT_                = 186;
		public static final int DT_TYPE_XML_                   = 187;
		public static final int DT_TYPE_ARRAY_                 = 188;
		public static final int DT_TYPE_UDT_                   = 189;
		public static final int DT_TYPE_VARBINARY_             = 190;
        /**
         * 191 is the highest code. All codes fit an unsigned byte, but those above 127 turn
         * negative when cast to a Java byte; for example (byte) 191 is -65, and (b & 0xFF) gives
         * 191 back.
         */
        public static final int DT_TYPE_JDYNARRAY_             = 191;
	}

}
