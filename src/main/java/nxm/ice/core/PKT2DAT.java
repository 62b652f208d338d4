package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class PKT2DAT extends CoreFactory
{
	public		PKT2DAT()	{}						// constructor

	public static class JVM extends CORE {	public	JVM() { setFlow(CORE.FLOW); }}
	public static class CPU extends CoreNative {
		public native long	alloc(); 
		public	CPU()		{ setFlow(CORE.FLOW); }
	}
	public static class ICE extends CoreNative {
		public native long	alloc();
		public	ICE()		{ setFlow(CORE.FLOW); }
	}
	public static class VHS extends CoreNative {
		public native long	alloc();
		public	VHS()		{ setFlow(CORE.FLOW); }
	}

	public static class CORE extends Core
	{
		public final static int  FLOW		= 4;	// flow type
		public final static int  SELFPACE = 1;	// self pace 
		public final static int  PIPE		= 0;	// pipe through

		public final static String pktList	= 
			"Auto,None,Eth,UDP,ICE,SDDS,VRT,VRTL,VRTW,VRTX,VRTD";
		/**
		 * Constants are one less than each name's position in pktList, so Auto at position 0 is
		 * -1.
		 */
		public final static int  PT_AUTO  = -1,			// packet type Auto
				PT_NONE  = 0, PT_ETH  = 1, PT_UDP  = 2, 
				PT_ICE   = 3, PT_SDDS = 4, PT_VRT  = 5, 
				PT_VRTL  = 6, PT_VRTW = 7, PT_VRTX = 8, 
				PT_VRTD  = 9;									

		/**
		 * Names map to flag bits 0..9 in order; bit 10 (any OUID) and bits 15..12 (maxseq) have no
		 * name.
		 */
		public final static String flgList = 
			"Asis,Gate,Clip,AllEth,AnyMC,AnySID,AnyIP,Other,Pack,Test";
		public final static int  BW		= 32;	// sample bits
		public final static int	 PIBW		= 32;	// input sample bits
		public final static int	 POBW		= 32;	// output sample bits
		public final static int	 RW		= 15;	// size width
		public final static int	 CW		= 2;	// channel  width
		public final static int	 NC		= 4;	// number of channels
		public final static int	 IP		= 8;	// Protocol Type IP
		public final static int	 ARP	= 0x608;	// Protocol Type ARP
		public final static int	 ICMP	= 1;	// protocol ICMP
		public final static int	 IGMP	= 2;	// protocol IGMP
		public final static int	 TCP	= 6;	// protocol TCP
		public final static int	 UDP	= 17;	// protocol UDP
		public final static int	 SOP	= 0x55555555;	// Start Of Packet
		public final static int	 OUID	= 0x104D77;	// default Originator ID
		public final static int	 DIFI	= 0x6A621E; // default     DIFI ID
		public final static int	 GATE	= 0x1cef0000; // GATE   control word
		public final static int	 IGMP_BA= 0xe0000001; // IGMP Broadcast Address

		public final static int	 RES_IPKT	= 1; // input packet
		public final static int	 RES_OPKT	= 2; // output packet
		public final static int	 RES_ARP	= 3; // response to ARP
		public final static int	 RES_ICMP	= 4; // Response to ICMP
		public final static int	 RES_IGMP	= 5; // Response to IGMP
		public final static int	 RES_OTHER= 6; // Response to unknown protocol

		int   pkty		;		// packet type	
		int   myip		;		// my IP address
		int   mcip		;		// MultiCast  IP address (initial)
		int   mcid		;		// MultiCast  Stream ID  (initial)
		int   flags		;		// flags
		int   osel		;		// output select
		int   ipkt		;		// input packets 
		int   opkt		;		// number of out      packets
		int   ic		;		// channel
		int   nc		;		// number of channels
		int[] mcips		;		// MultiCast  IP addresses
		int[] mcids		;		// MultiCast  Stream IDs
		int[] osels		;		// output select
		int   counts	;		// Statistics Counters
		int   nseq		;		// next expected sequence number
		int   ouid		;		// Originator UID
		int   debug		;
		CoreComponent.Dma   dma		;		// DMA Engine

		public CORE() 	{}

		@Override public int init()
		{	ic		= 0;
			nc		= 0;
			pkty	=PT_AUTO;		// auto packet detect
			ouid	=0;
			return 0;
		}
		@Override public int set(String name, CoreComponent.Value value)
		{
			// MCID keeps its low 16 bits, so 0xffff means any stream ID in open; later S: or L:
			// settings replace earlier ones.
			if	   (isMatch(name,"S:PT"))
				pkty   = value.toItem(pktList)-1;
			else if(isMatch(name,"L:PKTY"))	
				pkty   = value.toL();
			else if(isMatch(name,"L:MYIP"))
				myip   = value.toL();
			else if(isMatch(name,"L:CHAN"))
				ic     = value.toL();
			else if(isMatch(name,"L:MCIP"))
				mcip   = value.toL();
			else if(isMatch(name,"L:MCID"))
				mcid   = value.toL() & 0xffff;
			else if(isMatch(name,"L:OSEL"))
				osel   = value.toL();
			else if(isMatch(name,"L:OUID"))
				ouid   = value.toL();
			else if(isMatch(name,"S:FLAGS"))
				flags  = value.toMask(flgList);
			else if(isMatch(name,"L:FLAGS"))
				flags  = value.toL();
			else return super.set(name,value);
			return 0;
		}
		@Override public int get(String name, CoreComponent.Value value)
		{
			if	   (isMatch(name,"L:PKTY"))	
				value.fromL(pkty);
			else if(isMatch(name,"L:MYIP"))
				value.fromL(myip);
			else if(isMatch(name,"L:MCIP"))
				value.fromL(mcip);
			else if(isMatch(name,"L:MCID"))
				value.fromL(mcid);
			else if(isMatch(name,"L:FLAGS"))
				value.fromL(flags);
			else return super.get(name,value);
			return 0;
		}
		@Override public int open()
		{
			dma	= new CoreComponent.Dma(RW,BW);
			mcips	= new int[NC];
			mcids = new int[NC];
			osels	= new int[NC];
			for (int i=0; i<NC; i++)
			{	mcips[i]= -1;
				mcids[i]= 0xffff;
				osels[i]= 0;
			}
			// ic must be 0..NC-1 (0..3) or these stores throw; other channels keep IP -1 and ID
			// 0xffff.
			mcips[ic]= mcip;
			mcids[ic]= mcid;
			osels[ic]= osel;
			// open ORs bits into flags and never clears them, so a reopen keeps earlier bits: 0
			// asis, 3 hold, 4 anyMC, 5 anySID, 10 any OUID.
			if(pkty==PT_UDP	) flags |= 1;
			if(pkty==PT_ETH ) flags |= 8;		// pkt Eth   pass all Ethernet
			if(mcip==-1	    ) flags |=16;		// mcip none allow any MCIP
			if(mcid==0xffff ) flags |=32;		// mcid none allow any MCID
			// Tested before the default below replaces ouid, so a negative OUID accepts any
			// originator.
			if(ouid < 0     ) flags |=1024;	// OUID none
			if(ouid<=0      ) ouid   =(pkty==PT_VRTD) ? DIFI : OUID;
			ipkt	= 0;
			opkt	= 0;
			nseq	= 0;
			counts= 0;
			if((halo.vbpr & 1)!=0)
				System.out.printf("PKT2DAT pkt=%d flg=%04x\n", pkty,flags);
			halo.state	= 1;	// open
			return   0;
		}
		@Override public int process (CoreComponent.Buffer buffer, CoreComponent.Stream in, CoreComponent.Stream out,
			CoreComponent.Stream res)
		{
			boolean asis  = getBit  (flags   , 0);
			boolean gate  = getBit  (flags   , 1);
			boolean clip  = getBit  (flags   , 2);
			boolean hold  = getBit  (flags   , 3) | (pkty==PT_ETH);	// pass whole packet, length from trailer
			boolean anyMC = getBit  (flags   , 4);
			boolean anySID= getBit  (flags   , 5);
			boolean anyIP = getBit  (flags   , 6);
			boolean other = getBit  (flags   , 7);	// pass other arrivals
			boolean pack  = getBit  (flags   , 8);
			boolean test  = getBit  (flags   , 9);
			int     maxseq= getBits (flags   ,15,12);
			// With PT_NONE and no Gate flag, packets are parsed and consumed but nothing reaches
			// out.
			boolean bgate = pkty==PT_NONE & !gate;	// backdoor gate mode
			boolean isUDP = pkty==PT_UDP;		// force UDP
			boolean isICE =(pkty==PT_AUTO | pkty==PT_ICE);
			boolean isSDDS=(pkty==PT_AUTO | pkty==PT_SDDS);
			// Covers VRT, VRTL, VRTW, VRTX and VRTD.
			boolean isVRT =(pkty==PT_AUTO | pkty>=PT_VRT);

			// The gate-open word is sent only when called with no input.
			if(gate && !in.rok && out.wok && !bgate) out.wrL(GATE); // gate open

			while (in.rok)
			{
				int   dflg  = 0,	// DMA flags
							len   = 0,	// packet length from trailer
							restyp= 0,	// response type
							woff  = 0,	// payload word offset
							hoff  = 0,	// protocol header bytes
							pcnt  = 0;	// output byte count
				int   seq   = nseq;
				ipkt		++;
				// counts packs fields: bits 11..0 received packets, 15..12 sequence gaps, 19..16
				// ICMP, 23..20 IGMP, 27..24 ARP, 30..28 errors and other arrivals, bit 31 error
				// seen.
				counts	= setBits(counts,11,  0,ipkt);	// increment receive counter
				int   term  = in.rdL();
				int   type  = buffer.getL( 0);	// 0x55555555=data
				// Offsets place the Ethernet frame at buffer byte 6. Little-endian reads see the
				// Ethertype byte-swapped in bits 31..16, so 0x0800 reads as IP=8 and 0x0806 as
				// ARP=0x608.
				int   p     = buffer.getL(16);	// Ethernet Protocol
				boolean isARP =	getBits(p,31,16) == ARP;
				boolean isIP  =	getBits(p,31,16) == IP;		// IP
				p     = buffer.getL(28);	// IP protocol
				boolean isUDPp= isIP & (getBits(p,15,8  )==UDP );
				boolean isICMP= isIP & (getBits(p,15,8  )==ICMP);
				boolean isIGMP= isIP & (getBits(p,15,8  )==IGMP);
				boolean vrtCtx= false;	// VRT context packet
				int   ipadr = bswap4(buffer.getL(36)); // destination IP address
				boolean isMyIP  = ipadr == myip;	// packet addressed to host IP
				boolean isMcIP  = ipadr == mcip;	// packet addressed to multicast IP
				boolean isIgmpBA= ipadr == IGMP_BA;	// IGMP broadcast address

				// A bad terminator or missing SOP returns 1 before rnxt, so the buffer is not
				// advanced past this packet.
				if(getBits(term,17,16 )!=1 | type!=SOP)
				{
					counts = setBit(counts,31,true) ;	// parity or GATE error
					counts = setBits(counts,30,28, 
						getBits(counts,30,28)+1);			// parity or GATE error
					return 1;
				}
				else if(isUDPp & (anyMC | isMcIP) & !hold)
				{		// MulticastUDP  packet
					// ulen includes the 8-byte UDP header; an SDDS packet with ulen 1088 leaves
					// 1088-56-8 = 1024 payload bytes.
					int   ulen  = bswap2(getBits(buffer.getL(44),15,0));	// UDP length
					int   hlen  = 8;		// UDP header bytes
					// Frame byte 42 (14 Ethernet + 20 IP + 8 UDP) is buffer byte 48.
					woff  = 48;			// offset to after Ethernet, IP headers
					boolean sendit= true;
					int   w1	= buffer.getL(woff);
					int   w2	= buffer.getL(woff+4);
					int   w3	= buffer.getL(woff+8);
					int   w4	= buffer.getL(woff+12);
					boolean anyOID= getBit(flags,10) | !getBit(w1,3);
					boolean hasCid= getBit(w1,3);
					boolean bit64	= getBits(w1,6,5)>1 | getBit(w1,4);
					int   pktsid	= bswap2(bit64 ? getBits(w2,31,16) : getBits(w3,15,0));
					boolean sidok = pktsid == mcid;
					boolean oidok = ouid == bswap4(bit64 ? w3 : w2);
					boolean tsi28 = getBits(w1,7,0)==28;
					boolean tsi8  = getBits(w1,7,0)==8;
					boolean tsi20 = getBits(w1,7,0)==20 & pkty==PT_VRTX;
					boolean dpi24 = getBits(w1,7,0)==24;
					boolean dpi   = getBits(w1,7,0)==73 | getBits(w1,7,0)==65;
					boolean iceHdr = isICE & w1==0x00676665;
					boolean sddsHdr= isSDDS & ulen==1088;
					boolean vrtData= isVRT & (tsi28|tsi8|tsi20|dpi24) & (sidok|anySID) & (oidok|anyOID);
					vrtCtx	= isVRT & dpi & (sidok|anySID) & (oidok|anyOID);

					if(isUDP)
					{	hoff = 0;
					}
					else if(iceHdr)
					{	hoff = 64;
						seq	= getBits(w2, 7, 0);
						pktsid= getBits(w4,31,16);
					}
					else if(sddsHdr)
					{	hoff = 56;
						seq	= getBits(w1,31,24);
						boolean wide = getBits(w1,13,8) > 8;	// packet header length
						pktsid= getBits(buffer.getL(woff+52),31,16);	// packet stream ID
						dflg	= setBit(dflg,0,wide);
					}
					else if(vrtData)
					{	if(getBit(w1,2) && !asis) hlen = 12;	// include trailer
						seq	= getBits(w1,11,8);
						// VRT sequence numbers are 4 bits, so nseq is masked before comparison.
						nseq &= 0xf;
						// VRT header bytes are 20 without class ID, 24 with class ID, and 28 with
						// class ID and 64-bit fields.
						hoff = !hasCid ? 20 : !bit64 ? 24 : 28;
						boolean valid = tsi28 ? getBit(w4,22) : tsi8 ? getBit(w3,22) : true;
						int   ctrl  = tsi28 ? getBits(w4,27,24) : tsi8 ? getBits(w3,27,24) : 15;
						dflg	= setBit(setBit(setBit(dflg,0, ctrl==15 && valid),1, ctrl>7 && valid),2, ctrl==11 && valid);
						// Test mode sends only packets whose bits 31..28 at woff+16 are below
						// maxseq (flags bits 15..12).
						if(test) sendit = getBits(buffer.getL(woff+16),31,28) < maxseq;
					}
					else
					{	sendit = vrtCtx ? asis : false;
					}
					if(asis)
					{	hoff = 0;
						dflg = 0;
					}
					int   plen  = ulen - hoff - hlen;	// payload bytes
					boolean cidok = pktsid == mcid;
					if(sendit && (cidok | anySID)) pcnt = plen;
				}
				else
				if(isICMP	& (isMyIP | anyIP)	)
				{	restyp = RES_ICMP;
					counts= setBits(counts,19,16, getBits(counts,19,16)+1);
					// Without gate, ICMP and ARP frames are also held, so the whole frame reaches
					// out.
					hold |= !gate;
				}
				else
				if(isIGMP & (isMyIP | anyIP | isMcIP | isIgmpBA))
				{	restyp = RES_IGMP;
					counts= setBits(counts,23,20, getBits(counts,23,20)+1);
				}
				else
				if(isARP)
				{	if(bswap4(buffer.getL(44)) == myip)	// ARP Target IP address
					{	restyp = RES_ARP;
						counts= setBits(counts,27,24, getBits(counts,27,24)+1);
						hold |= !gate;
					}
				}
				else
				if(other & !isUDPp)
				{	restyp = RES_OTHER;
					// Bits 30..28 also count parity and GATE errors.
					counts= setBits(counts,30,28, getBits(counts,30,28)+1);
				}

				// Both branches consume the trailer word, whose low 16 bits are the received
				// length later passed to rnxt.
				if(hold)
				{	while(!in.rok) {}					// wait tlast
					len  = in.rdL() & 0xffff;
					pcnt = len;
					if(gate) out.wrL(GATE | len);	// DFIFO word
				}
				if(!hold)
				{	while(!in.rok) {}					// wait tlast
					len  = in.rdL() & 0xffff;
				}
				// Keeps DMA within len; woff and hoff stay 0 outside the UDP branch, so held
				// frames copy from byte 0.
				if(pcnt > len - woff - hoff) pcnt = len - woff - hoff;	// stay within received packet
				if(pcnt > 0 && !bgate)
				{	if(nc > 0) osel = osels[ic];
					out.setC(osel);
					dma.setFlags(dflg);
					dma.b2s(buffer, woff+hoff, out, 0, pcnt);
					opkt++;
					// Gaps are counted for UDP data only; seq starts as nseq, so packets without a
					// sequence field never count a gap.
					if(isUDPp && !vrtCtx)
					{	if(seq != nseq) counts= setBits(counts,15,12, getBits(counts,15,12)+1);
						nseq = (seq + 1) & 0xff;
					}
					CoreComponent.Dma.sync();
				}
				// A response is dropped, not retried, when res has no room.
				if(restyp > 0 && res.wok)	// send response frame
				{	dma.setFlags(0);
					// Response header: bits 31..20 hold 462, 19..16 restyp, 15..0 len, then myip
					// as tdest, then the whole frame.
					res.wrL(setBits(setBits(setBits(term,31,20,462),19,16,restyp),15,0,len));
					res.wrL(bswap4(myip));		// tdest word
					dma.b2s(buffer, 0, res, 0, len);
					System.out.printf("Got restyp=%d reslen=%d\n", restyp, len);
					CoreComponent.Dma.sync();
				}
				buffer.rnxt(len);
			}
			return   0;
		}
		@Override public int close()
		{
			halo.state	= 0;	// closed
			return   0;
		}
	}
}
