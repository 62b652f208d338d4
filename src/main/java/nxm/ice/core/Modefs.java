/*
 * Shared constants for the modulator chain, which MOD.CORE implements. Each option group pairs a
 * comma-separated name string with a set of int codes, so a name's position in the string lines up
 * with its code and the two must be edited together.
 */
package nxm.ice.core;

public interface Modefs 
{
	String rfpList	= "NONE,ICE,ETH,DVBS,DVBX,GSM";

	/**
	 * Each RFP_ code is its name's zero-based position in rfpList; for example, ETH is the third
	 * name and gets 2.
	 */
	int		RFP_NONE=	0, RFP_ICE	= 1, RFP_ETH= 2, 	RFP_DVBS= 3, 
				RFP_DVBX = 4, RFP_GSM = 5;

	String modList  = "NONE,CW,AM,FM,FSK,4FSK,BPSK,QPSK,OQPSK,"+
	//Modulation Types
		"1P4QPSK,3P4QPSK,1P4DQPSK,8PSK,16PSK,16APSK,32APSK,64APSK,16CQAM,64CQAM,256CQAM,"+
		"8QAM,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM";
	/**
	 * Each MT_ code is its name's zero-based position in modList, from 0 for NONE up to 27 for
	 * 1024QAM.
	 */
	int		MT_NONE=0,	MT_CW=1,		MT_AM=2,		MT_FM=3, 	MT_FSK	= 4,
				MT_4FSK	= 5, 	MT_BPSK=6, 	MT_QPSK=7, 	MT_OQPSK= 8,
				MT_1P4QPSK= 9, 	MT_3P4QPSK=10, 
				MT_1P4DQPSK=11, 	MT_8PSK 	=	12,
				MT_16PSK	=13, 	MT_16APSK= 14,	MT_32APSK=15, MT_64APSK=16, 
				MT_16CQAM=17, 	MT_64CQAM=18,	MT_256CQAM=19,
				MT_8QAM =20, 	MT_16QAM	=21, 	MT_32QAM	=22, 	MT_64QAM =23,
				MT_128QAM=24, 	MT_256QAM=25,	MT_512QAM=26,	MT_1024QAM= 27; 

	String fecList  = "NONE,REP1,REP2,REP3,HAM74,HAM84,HAM128,GLY2412,SD2216,SD3932,SD7264,"+
	//FEC Types      
		"V27,V27P12,V27P23,V27P34,V27P45,V27P56,V27P67,V27P78,"+
		"V29,V29P12,V29P23,V29P34,V29P45,V29P56,V29P67,V29P78,"+
		"V39,V615,TCM,TCM23,DTCM23";
	/**
	 * FEC_ codes follow fecList positions 0 to 31, with each V27 and V29 base entry placed just
	 * before its P variants.
	 */
	int		FEC_NONE	= 0,FEC_REP1= 1,FEC_REP2= 2,FEC_REP3=3,
				FEC_HAM74 = 4,FEC_HAM84 = 5,FEC_HAM128 = 6,FEC_GLY2412 = 7, 
				FEC_SD2216= 8,FEC_SD3932= 9,FEC_SD7264 = 10,FEC_V27  = 11,
				FEC_V27P12=12, FEC_V27P23= 13, FEC_V27P34= 14, FEC_V27P45= 15, 
				FEC_V27P56=16, FEC_V27P67= 17, FEC_V27P78= 18, FEC_V29  = 19,
				FEC_V29P12=20, FEC_V29P23= 21, FEC_V29P34= 22, FEC_V29P45= 23, 
				FEC_V29P56=24, FEC_V29P67= 25, FEC_V29P78= 26, FEC_V39  = 27,
				FEC_V615  =28, FEC_TCM   = 29, FEC_TCM23 = 30, FEC_DTCM23= 31;

	String mapList = "LINEAR,BRGC,BRGCIB,BRGCIX,BRGCIY,BRGCIXY,BRGCNT,BRGCBE";
	/**
	 * Unlike the groups above, MAP_ codes start at 1, so each is its mapList position plus one;
	 * for example, BRGC is 2.
	 */
	int		MAP_LINEAR	   =1, MAP_BRGC	=2, MAP_BRGCIB 	= 3,
				MAP_BRGCIX 	   =4, MAP_BRGCIY  = 5, MAP_BRGCIXY 	= 6,
				MAP_BRGCNT     =7, MAP_BRGCBE	= 8;
	String scrList = "NONE,LRS,V35,IES";
	int SCR_NONE =0, SCR_LRS	= 1, SCR_V35	= 2, SCR_IES = 3;
	String fmtList = "RawIQ,Auto,Hard,VHard,Soft,VSoft,Soft3,VSoft3";
	/**
	 * FMT_ codes also start at 1, so RawIQ is 1 and VSoft3 is 8.
	 */
	int		FMT_RAWIQ = 1, FMT_AUTO =2, 	FMT_HARD =3, 	FMT_VHARD=4, 
				FMT_SOFT  = 5, FMT_VSOFT=6, 	FMT_SOFT3=7, 	FMT_VSOFT3=8;

	int		V27PA       = 0x006d,	V27PB=  0x004f;
	int		V29PA       = 0x01af,	V29PB=  0x011d;

	int		frameSync   = 0x518D2E82;
	int		soft34bpw   = 8;
}
