/*
 * Converts packetized input into a continuous stream of 32-bit output words. CORE takes a packet
 * type, stream ID, sample format, rate and flags through init() and set(), and open() derives
 * bytes per sample, the picosecond phase increment and the final flag bits, so open() must run
 * after configuration and before process(). process() parses ICE or VRT-style headers, copies
 * their payload words to the output, and pads or drops data to keep an output clock in step with
 * packet time stamps. The clock is held as whole seconds plus picoseconds and advances by pinc per
 * word. JVM runs CORE in Java, while CPU, ICE and VHS are native variants that share CORE's flow
 * setting.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

/**
 * Provides <b>UDAT</b> in the form of a <i>Core</i> interface.   <br>
 *
 */
public class UDAT extends CoreFactory
   {
   /**
    * PackType list
    */
   public static final String    pktList      = "Auto,None,Noop,ICE,SDDS,VRT,VRTL,VRTW,VRTX,VRTD";

   /**
    * The names in pktList follow the order of these constants shifted by one, so a name's
    * zero-based position minus one is its PT_ value, as set() computes for S:PT; for example VRT
    * sits at position 5 and gives 4.
    */
   public static final int       PT_AUTO      = -1;
   public static final int       PT_NONE      = 0;
   public static final int       PT_NOOP      = 1;
   public static final int       PT_ICE       = 2;

   public static final int       PT_SDDS      = 3;
   public static final int       PT_VRT       = 4;
   public static final int       PT_VRTL      = 5;
   public static final int       PT_VRTW      = 6;
   public static final int       PT_VRTX      = 7;
   public static final int       PT_VRTD      = 8;


   /**
    * PackFlags list
    */
   public static final String    flgList      = "Fill,Time,OUID,SOS,FB3,AnySID,Bypass,CTXF,xSR,xIF,xRF,xGAIN";

   /**
    * PF_ values are bit indexes into flags, and flgList names them in the same order, so the name
    * at position k controls bit k when S:FLAGS builds a mask.
    */
   public static final int       PF_FILL      = 0;          //-- Pad output while input is empty
   public static final int       PF_TIME      = 1;          //-- Use packet time stamps
   public static final int       PF_OUID      = 2;          //-- Check OUID
   public static final int       PF_SOS       = 3;          //-- Use SOS header field
   public static final int       PF_FB3       = 4;          //-- 3-byte sample packing
   public static final int       PF_ANYSID    = 5;          //-- Accept any SID
   public static final int       PF_BYPASS    = 6;          //-- Bypass
   public static final int       PF_CTXF      = 7;          //-- Context flag 
   public static final int       PF_XSR       = 8;          //-- Forward context sample rate
   public static final int       PF_XIF       = 9;          //-- Forward context IF frequency
   public static final int       PF_XRF       = 10;         //-- Forward context RF frequency
   public static final int       PF_XGAIN     = 11;         //-- Forward context gain


   /**
    * JVM-based implementation of the Core.   <br>
    */
   public static class JVM extends UDAT.CORE
      {
      /**
       * Passes FLOW to setFlow, the same value that each native variant passes.
       */
      public JVM ()
         {
         super();  setFlow(FLOW);
         }
      }

   /**
    * Native CPU implementation of the Core.   <br>
    */
   public static class CPU extends CoreNative
      {
      /**
       * Implemented in native code, not in Java.
       */
      public native long alloc ();

      public CPU ()
         {
         super();  setFlow(CORE.FLOW);
         }
      }

   /**
    * Native ICE implementation of the Core.    <br>
    */
   public static class ICE extends CoreNative
      {
      public native long alloc ();

      public ICE ()
         {
         super();  setFlow(CORE.FLOW);
         }
      }

   /**
    * Native VHS implementation of the Core.    <br>
    */
   public static class VHS extends CoreNative
      {
      public native long alloc ();

      public VHS ()
         {
         super();  setFlow(CORE.FLOW);
         }
      }


   /**
    * Core extension class that provides the information for stream conversion.    <br>
    */
   public static class CORE extends Core
      {
      /**
       * Flow setting handed to setFlow by the JVM, CPU, ICE and VHS constructors.
       */
      public final static int FLOW      = 3;
      public final static int SELFPACE  = 1;                //-- Self pacing implemented
      public final static int IKR       = 16;
      public final static int OKR       = 4;
      public final static int OFMT      = 5;
      public final static int BW        = 32;
      public final static int XFER      = 256;              //-- CPU to/from stream buffer transfers
      public final static int OUID      = 0x104D77;         //-- Default OUID
      public final static int DIFI      = 0x6A621E;         //-- DIFI OUID

      /**
       * Values above 60 are an absolute start time in seconds; smaller values are added to the
       * time given to setTime, e.g. ctime 2.0 with time 100.5 gives 102.5.
       */
      public double  ctime;                                 //-- Start time (absolute if > 60, else offset)
      public double  srate;                                 //-- Sample rate

      public int     bits;                                  //-- Bits per sample, negative is signed
      public int     ptype;                                 //-- Packet type (PT_xx)
      /**
       * Set in open(). Signed formats count two values per sample, so bits -16 gives 4 and bits 8
       * gives 1; NOOP forces it to 4.
       */
      public int     bpa;                                   //-- Bytes per output sample
      /**
       * process() branches on pkty, not ptype. It takes the configured ptype only in startup(), or
       * directly in open() for NOOP, so header parsing waits until startup has set the clock.
       */
      int     pkty;                                         //-- Active packet type (PT_xx)
      int     flags;                                        //-- Packet flags (PF_xx)
      /**
       * open() masks this to 16 bits, which turns the default -1 into 0xFFFF and sets PF_ANYSID.
       * ICE headers overwrite it with the packet's ID.
       */
      int     sid;                                          //-- Stream ID (-1 = ALL)
      /**
       * How far the output clock advances per 32-bit output word, in picoseconds; see
       * setPhaseInc().
       */
      int     pinc;                                         //-- Phase increment
      int     cwsec;                                        //-- Current Whole Seconds
      int     nwsec;                                        //-- Next Whole Seconds
      /**
       * Picoseconds within the current second, carried into cwsec at the end of process() whenever
       * the value reaches mpsec.
       */
      long    cpsec;                                        //-- Current Picosecond Count
      long    npsec;                                        //-- Next Picosecond Count
      long    mpsec;                                        //-- Maximum Picosecond Count
      /**
       * Packed status counters: bits 3:0 accepted packets, 7:4 sequence mismatches, 11:8 drops,
       * 15:12 pad runs, 19:16 remaining length saturated at 15, 23:20 context packets, 30:24
       * skipped unknown words, and bit 31 the last input-ready state.
       */
      int     counts;                                       //-- Counter Bits
      int     nseq;                                         //-- Next data packet sequence number
      int     swaps;                                        //-- 32-bit vector word reversals
      int     length;                                       //-- Remaining packet length in words
      int     ifix;                                         //-- Phase increment fractional fix
      int     mfix;                                         //-- Phase increment fractional fix
      int     nfix;                                         //-- Phase increment fractional fix
      int     pad;                                          //-- Data to pad short packets with
      /**
       * Records which branch of process() ran last: 1 pad, 2 copy, 3 noop, 4 header parsed, 5
       * context packet. nextLat can fire only when the previous call left it at 4.
       */
      int     pstate;                                       //-- Internal state
      int     npinc;                                        //-- Next phase increment
      int     ouid;                                         //-- Organizationally unique ID
      /**
       * Cycles from 0 to 14, so the verbose update line prints once every 15 calls.
       */
      int     pass;                                         //-- Internal pass
      int     vctx;                                         //-- Variable context bits
      int     dbps;                                         //-- packet bits per sample - 1


      //----------------------------------------------------------------------
      // Derived Interface
      //----------------------------------------------------------------------

      public boolean isAsync ()
         {
         // Time-stamped mode counts as asynchronous for every packet type except NOOP.
         return ((ptype != PT_NOOP) && getBit(flags, PF_TIME));
         }

      public double getRate ()
         {
         return srate;
         }

      public boolean getCTXF ()
         {
         return getBit(flags, PF_CTXF);
         }


      public void setTime (double time)
         {
         // Splits t into whole seconds and picoseconds, e.g. t = 5.25 gives cwsec 5 and cpsec
         // 250000000000. The next-packet stamp is cleared, so havNxt stays false until a data
         // header supplies a new one.
         double t = (ctime > 60.0 ? ctime : time + ctime);

         cwsec  = d2i(floor(t));
         cpsec  = d2l(frac(t) * 1.0e12);
         nwsec  = 0;
         npsec  = 0;
         putVars("cwsec,cpsec,nwsec,npsec");
         }


      public void startup (double time)
         {
         // Sets the clock and polls before switching pkty, so process() keeps its previous
         // behaviour until the clock is in place.
         setTime(time);
         poll();

         pkty      = ptype;
         putVars("pkty");
         }


      public void setPhaseInc (double srate)
         {
         // Picoseconds per 32-bit word. 1e12/srate is picoseconds per sample, dividing by bpa
         // gives picoseconds per byte, and multiplying by 4 gives picoseconds per word; at 10 MHz
         // with bpa 4 the result is 100000. Rounding to an int drops any fraction.
         npinc = d2i(round(1.0e12 / srate / bpa * 4.0));
         }



      //------------------------------------------------------------------------
      // Core overrides
      //------------------------------------------------------------------------

      /**
       * Initialize the default values of this Core.    <br>
       */
      public int init ()
         {
         // Defaults: no active packet type, NOOP configured, all flags clear, any stream ID, 10
         // MHz, 16-bit signed samples (bpa 4 after open), and ouid 0, which open() replaces with
         // the default OUID.
         pkty    = 0;
         ptype   = PT_NOOP;
         flags   = 0;
         sid     = -1;
         ctime   = 0.0;
         srate   = 10e6;
         bits    = -16;
         pad     = 0;
         ouid    = 0;

         return 0;
         }


      /**
       * Configure parameter value for this Core.    <br>
       *
       * @param key      parameter name.
       * @param value    parameter value.
       */
      public int set (String key, CoreComponent.Value value)
         {
         // Each key carries a type prefix and a name. A matched key updates one field and returns
         // 0, and any other key falls through to Core. NEXTSRATE only computes and publishes npinc
         // and leaves pinc unchanged; STARTUP runs startup() at once.
         if      (isMatch(key, "S:PT"))                 ptype  =  value.toItem(pktList) - 1;
         else if (isMatch(key, "L:PKTY"))               ptype  =  value.toL();
         else if (isMatch(key, "L:SID"))                sid    =  value.toL();
         else if (isMatch(key, "L:OUID"))               ouid   =  value.toL();
         else if (isMatch(key, "L:BITS"))               bits   =  value.toL();
         else if (isMatch(key, "L:PAD"))                pad    =  value.toL();
         else if (isMatch(key, "D:CTIME"))              ctime  =  value.toD();
         else if (isMatch(key, "D:SRATE"))              srate  =  value.toD();
         else if (isMatch(key, "L:VCTX"))               vctx   =  value.toL();              //-- Variable context indicator
         else if (isMatch(key, "L:FLAGS"))              flags  =  value.toL();
         else if (isMatch(key, "S:FLAGS"))              flags  =  value.toMask(flgList);
         else if (isMatch(key, "D:NEXTSRATE"))          { setPhaseInc(value.toD());  putVars("npinc"); }
         else if (isMatch(key, "D:STARTUP"))            startup(value.toD());

         else    return super.set(key, value);

         return 0;
         }


      /**
       * Get parameter value from this Core.    <br>
       *
       * @param key      parameter name.
       * @param value    parameter value.
       */
      public int get (String key, CoreComponent.Value value)
         {
         // D:STARTUP reads back ctime, the configured start value, not the time last passed to
         // startup().
         if      (isMatch(key, "L:PKTY"))               value.fromL(ptype);
         else if (isMatch(key, "L:SID"))                value.fromL(sid);
         else if (isMatch(key, "L:FLAGS"))              value.fromL(flags);
         else if (isMatch(key, "D:STARTUP"))            value.fromD(ctime);

         else    return super.get(key, value);

         return 0;
         }


      /**
       * Open this Core and initialize values.    <br>
       *
       */
      public int open ()
         {
         // Masks the ID to the width of the 16-bit SID fields that process() compares against.
         sid      &= 0xFFFF;
         // Signed widths are doubled, e.g. bits -16 gives 32 bits or 4 bytes. dbps holds the width
         // minus one, here 15.
         bpa       = (bits < 0 ? (-bits * 2)/8 : bits/8);
         dbps      = iabs(bits) - 1;
         // Resets the counters, the packet length and the next-packet stamp, so the first
         // process() call parses a header and the statistics start empty.
         nseq      = 0;
         counts    = 0;
         length    = 0;
         swaps     = 0;
         nwsec     = 0;
         npsec     = 0;
         // One second in picoseconds; the clock carries at this value.
         mpsec     = d2l(1.0e12);
         pstate    = 0;

         // NOOP passes raw words through, so it is fixed at 4 bytes per word and made active now
         // rather than waiting for startup().
         if (ptype == PT_NOOP)
            {
            bpa   = 4;
            pkty  = ptype;
            }

         if (ptype == PT_VRTD)
            {
            ouid = DIFI;
            }

         // Starts the output clock at the current CPU time plus any ctime offset; startup() can
         // reset it later.
         setTime(cpuTime());         //-- Set initial time

         if (srate < 1.0e6)  System.out.printf("Sample Rate=%f too low for UDAT counters\n", srate);

         // pinc must be set before process() runs. A later NEXTSRATE replaces npinc but not pinc.
         setPhaseInc(srate);
         pinc = npinc;

         // At 300 MHz with 3-byte samples, pinc rounds 4444.44 down to 4444 ps, losing 4/9 ps per
         // word. mfix 8 and nfix 4 add 4 ps once every 9 words (ifix counts 0 to 8), which keeps
         // the clock on rate. With both at zero the fixup adds nothing.
         if (srate == 3e8  &&  bpa == 3)
            {
            mfix   = 8;
            nfix   = 4;
            }

         if (nfix != 0)  System.out.printf("Fixup for UDAT fractional pinc=%d nfix=%d mfix=%d\n", pinc, nfix, mfix);


         // FB3 and ANYSID are derived from the format and the stream ID and replace whatever was
         // configured for those bits.
         flags = setBit(flags, PF_FB3, bpa == 3);
         flags = setBit(flags, PF_ANYSID, sid == 0xFFFF);

         // Bits 24 to 27 of vctx also enable forwarding of sample rate, IF, RF and gain. Any
         // forwarding turns on CTXF, so context packets get decoded.
         flags = setBit(flags, PF_XSR,    getBit(flags, PF_XSR)  || getBit(vctx, 24));
         flags = setBit(flags, PF_XIF,    getBit(flags, PF_XIF)  || getBit(vctx, 25));
         flags = setBit(flags, PF_XRF,    getBit(flags, PF_XRF)  || getBit(vctx, 26));
         flags = setBit(flags, PF_XGAIN,  getBit(flags, PF_XGAIN) || getBit(vctx, 27));

         flags = setBit(flags, PF_CTXF,   getBit(flags, PF_CTXF) || getBit(flags, PF_XSR) || 
                                          getBit(flags, PF_XIF) || getBit(flags, PF_XRF) || getBit(flags, PF_XGAIN));


         // OUID checking is kept only for a non-negative ouid. This test runs before a zero or
         // negative ouid is replaced by the default OUID.
         flags = setBit(flags, PF_OUID,   getBit(flags, PF_OUID)  &&  (ouid >= 0));

         if (ouid <= 0)   ouid = OUID;

         if ((halo.vbpr & 1) != 0)    System.out.printf("UDAT pkty=%d:%d srate=%f bits=%d flags=%04x\n", ptype, pkty, srate, bits, flags);

         halo.state  = 1;
         return 0;
         }


      /**
       * Close this Core and cleanup any dynamic data.    <br>
       *
       */
      public int close ()
         {
         halo.state  = 0;
         return 0;
         }


      /**
       * Poll this Core and return any status information.   <br>
       *
       */
      public int poll ()
         {
         double cpuTime = cpuTime();
         int    cpuSec  = d2i(floor(cpuTime));
         long   cpuPsec = d2l(frac(cpuTime) * 1.0e12);


         // AUTO, NONE and NOOP return 0 without reading counters; every other packet type returns
         // 5.
         if  (ptype <= 1)      return 0;

         if  (getBit(flags, PF_TIME))
            {
            // Reads the clock and counter fields back through getVars before printing them.
            getVars("cwsec,cpsec,nwsec,npsec,counts");       //-- Get async counter values

            System.out.printf("Poll EECLFDSU=%08x  Cpu=%08x:%012x  Nxt=%08x:%012x  Cur=%08x:%012x\n", 
                               counts, cpuSec, cpuPsec, nwsec, npsec, cwsec, cpsec);
            }

         return 5;
         }


      //------------------------------------------------------------------------
      // Stream buffer methods
      //------------------------------------------------------------------------

      /**
       * Process specified Buffer object.    <br>
       *
       * <table border>
       * <tr><th>Field</th><th>Functionality</th></tr>
       *
       * <tr><td>protected int  <b>vctx</b></td>
       * <td>Init: Context indicators</td></tr>
       *
       * <tr><td>protected int  <b>ptype</b></td>
       * <td>Init: Packet Type (PT_xx)</td></tr>
       *
       * <tr><td>protected int  <b>flags</b></td>
       * <td>Init: Packet flags (PF_xx)</td></tr>
       *
       * <tr><td>protected int  <b>length</b></td>
       * <td>Next: Remaining packet length in words</td></tr>
       *
       * <tr><td>protected int  <b>sid</b></td>
       * <td>Init: Target packet stream SID (-1 = ALL)</td></tr>
       *
       * <tr><td>protected int  <b>bits</b></td>
       * <td>Init: Bits per sample, signed if negative</td></tr>
       *
       * <tr><td>protected int <b>pinc</b></td>
       * <td>Init: Initial phase increment</td></tr>
       *
       * <tr><td>protected int <b>ouid</b></td>
       * <td>Init: Optional OUID pattern</td></tr>
       *
       * <tr><td>protected int <b>cwsec</b></td>
       * <td>Next: Current whole seconds</td></tr>
       *
       * <tr><td>protected int <b>nwsec</b></td>
       * <td>Next: Next whole seconds</td></tr>
       *
       * <tr><td>protected long <b>cpsec</b></td>
       * <td>Next: Current picoseconds</td></tr>
       *
       * <tr><td>protected long <b>npsec</b></td>
       * <td>Next: Next picoseconds</td></tr>
       *
       * <tr><td>protected int  <b>counts</b></td>
       * <td>Upd: Counter bits</td></tr>
       *
       * <tr><td>protected int <b>pad</b></td>
       * <td>Init: Pad word (0 default)</td></tr>
       *
       * <tr><td>protected int <b>swaps</b></td>
       * <td>Next: 32-bit vector word swaps</td></tr>
       *
       * </table>
       *
       * @param   ibuf  input buffer object.
       * @param   obuf  output stream object.
       */
      public int process (CoreComponent.Buffer ibuf, CoreComponent.Stream obuf)
         {
         // Flag bits and packet-type tests are read once into locals for this call.
         boolean    fill  = getBit(flags, PF_FILL);
         boolean    time  = getBit(flags, PF_TIME);
         boolean anySid  = getBit(flags, PF_ANYSID);
         boolean    fb3  = getBit(flags, PF_FB3);
         boolean   ctxf  = getBit(flags, PF_CTXF);
         boolean chkOuid = getBit(flags, PF_OUID);
         boolean    xSR  = getBit(flags, PF_XSR);
         boolean    xIF  = getBit(flags, PF_XIF);
         boolean    xRF  = getBit(flags, PF_XRF);
         boolean   xGAN  = getBit(flags, PF_XGAIN);

         boolean   none  = (pkty == PT_NONE);
         boolean   noop  = (pkty == PT_NOOP);
         // AUTO accepts both ICE and VRT headers; the VRT test covers every type from VRT through
         // VRTD.
         boolean    ice  = (pkty == PT_AUTO || pkty == PT_ICE);
         boolean    vrt  = (pkty == PT_AUTO || pkty >= PT_VRT);


         // rLen is the number of payload words this call may copy: the remaining length capped at
         // 256, or 0 when input is not ready. For example, length 1000 gives 256 and length 40
         // gives 40.
         boolean   rok   = ibuf.rok;
         boolean rhaveL  = (length > 0);
         boolean rroomL  = (length < 256);
         int       rLen  = (rok  ?  (rroomL ? length : 256)  :  0);


         // Compares the output clock with the next packet's time stamp; nwsec 0 means no stamp is
         // pending.
         boolean havNxt  = (nwsec > 0);
         int       dsec  = cwsec - nwsec;
         long      dpsec = cpsec - npsec;

         boolean aheadS  = (dsec  > 0);
         boolean behindS = (dsec  < 0);
         boolean   eqSec = (!aheadS & !behindS);
         // The picosecond window is asymmetric. The clock is late only when more than 4 words
         // ahead and early only when more than 1 word behind; with pinc 100000 that means ahead by
         // over 400000 ps or behind by over 100000 ps.
         boolean latePic = (dpsec > (pinc << 2));
         boolean earlyPic = (dpsec < -pinc);
         boolean   eqPic = (!latePic & !earlyPic);

         boolean synchro = (eqSec & eqPic);
         boolean ahead   = (aheadS  | (eqSec & latePic));
         boolean behind  = (behindS | (eqSec & earlyPic));

         // Padding is needed when filling with no input, when time-stamped output is behind the
         // next stamp, or when a header was just parsed (pstate 4) and output is already past it.
         // In that last case the packet's data is also dropped further down.
         boolean fillReq = (fill & !rok);
         boolean nextTim = (time & havNxt & behind);
         boolean nextLat = (pstate == 4 & time & ahead);

         // endPsec is the clock after 256 more words. avail caps a pad run at the time left in the
         // current second if that would be crossed, otherwise at the time until a stamp in this
         // second, otherwise at 256 words (25600000 ps with pinc 100000).
         long    endPsec = cpsec  +  (pinc << 8);
         boolean haveDnc = (endPsec > npsec);
         boolean haveMax = (endPsec > mpsec);
         boolean doPad   = (fillReq | nextTim | nextLat) & (!noop & !none);
         boolean doNext  = ((havNxt & eqSec & haveDnc) & !fillReq);
         int     avail   = (haveMax ? l2i(mpsec - cpsec) : (doNext ? l2i(npsec - cpsec) : (pinc << 8)));
         // delta is eight words of time. The last words of a pad run, like the last eight words of
         // a packet copy, are written with 1 as the second wrLCS argument.
         long    delta   = (pinc << 3);

         int     pubits = 0;
         int     nSid   = 0;
         int     SOS    = 0;
         int     i      = 0;

         int     copyLen   = 0;
         int     fixInc    = 0;

         int     nBytes    = 0;
         int     hdr1      = 0;
         int     hdr2      = 0;
         int     hdr3      = 0;


         if ((halo.vbpr & 2) != 0)   System.out.printf("Top  Cur w=%08x p=%012x  Nxt w=%08x p=%012x  Counts=%x Pad=%x Fill=%x Drop=%x rOk=%x wOk=%x cnt=%d\n", 
                                                        cwsec, cpsec, nwsec, npsec, counts, (fillReq ? 1 : 0), (nextTim ? 1 : 0), (nextLat ? 1 : 0), (ibuf.rok ? 1 : 0), (obuf.wok ? 1 : 0), 0);

         //---- Pad output while filling or resyncing

         if (doPad)
            {
            // avail is in picoseconds, so i counts down by pinc for each padded word.
            pstate  = 1;
            pubits  = pad;
            i       = avail;

            // With FB3 the loop keeps writing after i runs out until SOS returns to 0, so pad runs
            // come in groups of three words, which hold exactly four 3-byte samples.
            while ((obuf.wok  &  (i > 0))   ||   (SOS != 0))
               {
               cpsec += pinc;
               SOS    = (fb3 ? (SOS == 2 ? 0 : SOS+1) : 0);
               // Every mfix+1 words, nfix picoseconds are added to fixInc, which is applied to
               // cpsec once near the end of the call.
               fixInc = (ifix == mfix ? fixInc + nfix : fixInc);
               ifix   = (ifix == mfix ? 0      : ifix + 1);

               obuf.wrLCS(pubits,  (i < delta ? 1 : 0),  0);

               i   -= pinc;
               }

            counts = setBits(counts, 15, 12, getBits(counts, 15, 12) + 1);
            }


         else if (rhaveL)
            {
            // Continues copying the payload of a packet whose header was parsed earlier, up to
            // rLen words per call. The input is advanced only after the loop, by the number of
            // words taken.
            pstate  = 2;
            i       = 0;

            while (obuf.wok  &  (i < rLen))
               {
               cpsec += pinc;
               fixInc = (ifix == mfix ? fixInc + nfix : fixInc);
               ifix   = (ifix == mfix ? 0 : ifix + 1);

               // Word i sits at byte offset i*4; swaps applies the word reversals chosen from the
               // data header.
               obuf.wrLCS(ibuf.getL(i << 2), (length < 8 ? 1 : 0), swaps);

               i      += 1;
               length -= 1;
               }

            ibuf.rnxt(i << 2);
            }


         //-------------------------------------------------------------------
         //-- Test for common noop packets
         //-------------------------------------------------------------------

         else if (rok  &&  noop)
            {
            // Skips header parsing. Setting length to 256 makes the next call copy 256 raw words,
            // and this repeats.
            pstate  = 3;
            length  = 256;
            }


         //-------------------------------------------------------------------
         //-- Parse the packet header and select the samples to send to obuf.
         //-------------------------------------------------------------------

         else if (rok  &  !none)
            {
            // A header that matches no known type falls to the last branch, which skips a single
            // word, so the parser rescans the input one word at a time.
            pstate   = 4;

            copyLen  = 0;
            hdr1     = ibuf.getL(0);
            hdr2     = ibuf.getL(4);
            hdr3     = ibuf.getL(8);

            // When OUID checking is on and hdr1 bit 3 is set, the header's OUID must equal ouid
            // (or DIFI for 0x18 headers); otherwise any OUID is accepted. The stream ID is taken
            // from hdr2 or hdr3 depending on header bits and compared byte-swapped against sid.
            boolean anyOuid  = !(chkOuid & getBit(hdr1, 3));
            boolean hasCid   = getBit(hdr1, 3);
            boolean sidInH2  = (getBits(hdr1, 6, 5) > 1 || getBit(hdr1, 4));
            boolean sidMatch = (bswap2(sidInH2 ? getBits(hdr2, 31, 16) : getBits(hdr3, 15, 0)) == sid);

            boolean type1C   = (getBits(hdr1, 7, 0) == 0x1C) & ((bswap4(hdr3) == ouid) | anyOuid);
            boolean type08   = (getBits(hdr1, 7, 0) == 0x08) & ((bswap4(hdr2) == ouid) | anyOuid);
            boolean type18   = (getBits(hdr1, 7, 0) == 0x18) & ((bswap4(hdr3) == DIFI) | anyOuid);
            boolean type49   = (getBits(hdr1, 7, 0) == 0x49) & ((bswap4(hdr3) == ouid) | anyOuid);

            boolean hMatchIce = (ice & (hdr1 == 0x676665));
            // Data and context packets must also match sid unless PF_ANYSID is set.
            boolean hMatchDat = (vrt & (type1C | type08 | type18) & (sidMatch | anySid));
            boolean hMatchCtx = (vrt & type49 & (sidMatch | anySid));


            if (hMatchIce)    //-- ICE packet
               {
               // ICE headers are 64 bytes. The payload is one frame length times the frame count,
               // e.g. 1024-byte frames with a count of 4 give 4096 bytes; a count of 0 or 1 still
               // gives one frame.
               nBytes  = 64;
               nSid    = getBits(hdr2, 7, 0);
               int frameLen = getBits(hdr3, 13, 0);
               copyLen = frameLen;
               sid     = getBits(ibuf.getL(12), 31, 16);
               int nFrames = getBits(ibuf.getL(16), 27, 24);

               for (int k = 1; k < nFrames; k++)  copyLen += frameLen;
               }


            else if (hMatchDat)    //-- Data packet
               {
               // The header is 20, 24 or 28 bytes, depending on the class ID and where the stream
               // ID sits. The packet size in hdr1 counts words, so payload bytes are size*4 minus
               // the header and the optional 4-byte trailer; for example, 258 words with a 28-byte
               // header give 1004 bytes.
               int ird  = (getBit(hdr1, 2) ? 4 : 0);
               nBytes   = (!hasCid ? 20 : (!sidInH2 ? 24 : 28));
               nSid     = getBits(hdr1, 11, 8);
               // Keeps the expected sequence number in the 4-bit range of the header field, so 16
               // wraps to 0.
               nseq    &= 0xF;
               copyLen  = (bswap2(getBits(hdr1, 31, 16)) << 2) - nBytes - ird;

               int     hdr4    = ibuf.getL(12);
               // Sample width and swap permission come from the fourth header word for 0x1C
               // headers and the third for 0x08 headers; other data headers use the configured
               // width dbps.
               boolean swapOk  = (type1C ? getBit(hdr4, 22) : (type08 ? getBit(hdr3, 22) : true));
               int     nb      = (type1C ? getBits(hdr4, 27, 24) : (type08 ? getBits(hdr3, 27, 24) : dbps));

               // The stamp occupies the last 12 header bytes: whole seconds first, then a 40-bit
               // picosecond count split over two words.
               if (time)
                  {
                  nwsec = bswap4(ibuf.getL(nBytes - 12));
                  npsec = setBits(npsec, 39, 32, bswap4(ibuf.getL(nBytes - 8)));
                  npsec = setBits(npsec, 31,  0, bswap4(ibuf.getL(nBytes - 4)));
                  }

               // At most one swap bit is set, chosen by width in dbps units (0xF means 16 bits):
               // bit 0 for 0xF, bit 1 for wider samples, bit 2 for 0xB.
               swaps = setBit(swaps, 0, (nb == 0xF && swapOk));
               swaps = setBit(swaps, 1, (nb >  0xF && swapOk));
               swaps = setBit(swaps, 2, (nb == 0xB && swapOk));


               if ((halo.vbpr & 2) != 0)   System.out.printf("New Cur w=%08x p=%012x  Nxt w=%08x p=%012x\n", cwsec, cpsec, nwsec, npsec);
               }


            else if (hMatchCtx)    //-- Context packet
               {
               // Context packets leave nothing for the copy loop. Their length in hdr1 is in
               // words, and coff is the byte offset of the indicator word read below.
               pstate = 5;
               nBytes = getBits(hdr1, 31, 24) << 2;
               int coff   = (hasCid  ?  28  :  20);


               if (ctxf)
                  {
                  // The indicator word is byte-swapped and bit-reversed so its bits can be tested
                  // with low indexes. It is written with tag 2 before and after the forwarded
                  // fields, followed by setC(0).
                  int sw = brev4(bswap4(ibuf.getL(coff)));

                  if ((halo.vbpr & 1) != 0)   System.out.printf("UDAT Ctx bx=%08x coff=%d len=%d\n", sw, coff, nBytes);

                  obuf.wrLCS(sw, 2, 0);

                  // coff steps past every present field whether or not that field is forwarded, so
                  // later fields stay aligned; with indicator bits 1 and 2 set, for example, it
                  // moves 4 + 4 + 8 = 16 bytes.
                  coff += 0x04 + (getBits(sw,2,2) << 3) + (getBits(sw,1,1) << 2);

                  // Each 64-bit value is rebuilt from two swapped words and shifted right by 20
                  // before output. Gain instead keeps the bits above the low 7 of one word.
                  if (getBit(sw,3) & xIF)  { int bc=l2i(ii2l(bswap4(ibuf.getL(coff)),bswap4(ibuf.getL(coff+4)))>>20);

                                             if ((halo.vbpr & 1) != 0)  System.out.printf("UDAT Ctx IF bc=%d\n", bc);
                                             obuf.wrLCS(bc,   4, 0);
                                           }

                  coff += (getBits(sw,3,3) << 3);

                  if (getBit(sw,4) & xRF)  { int bc=l2i(ii2l(bswap4(ibuf.getL(coff)),bswap4(ibuf.getL(coff+4)))>>20);

                                             if ((halo.vbpr & 1) != 0)  System.out.printf("UDAT Ctx RF bc=%d\n", bc);
                                             obuf.wrLCS(bc,   4, 0);
                                           }

                  coff += (((getBits(sw,4,4) + getBits(sw,5,5) + getBits(sw,6,6)) << 3)  +
                           (getBits(sw,7,7) << 2)   );

                  if (getBit(sw,8) & xGAN) { int bc=bswap4(ibuf.getL(coff))>>7;

                                             if ((halo.vbpr & 1) != 0)  System.out.printf("UDAT Ctx GAIN bc=%d\n", bc);
                                             obuf.wrLCS(bc,   8, 0);
                                           }

                  coff += ((getBits(sw,8,8) + getBits(sw,9,9)) << 2);

                  if (getBit(sw,10) & xSR) { int bc=l2i(ii2l(bswap4(ibuf.getL(coff)),bswap4(ibuf.getL(coff+4)))>>20);

                                             if ((halo.vbpr & 1) != 0)  System.out.printf("UDAT Ctx SR bc=%d\n", bc);
                                             obuf.wrLCS(bc,  10, 0);
                                           }

                  obuf.wrLCS(sw, 2, 0);
                  obuf.setC(0);
                  }

               counts = setBits(counts, 23, 20, getBits(counts, 23, 20) + 1);
               }


            else    //-- Unknown packet: skip one word
               {
               nBytes = 4;
               counts = setBits(counts, 30, 24, getBits(counts, 30, 24) + 1);
               }


            // Consumes the header, or the one skipped word. The payload itself is copied by later
            // calls through the rhaveL branch.
            ibuf.rnxt(nBytes);

            if (copyLen > 0)
               {
               // copyLen is in bytes, so length becomes a count of payload words.
               length = copyLen >> 2;

               counts = setBits(counts, 3, 0, getBits(counts, 3, 0) + 1);

               // A sequence number that differs from the one expected after the previous packet
               // bumps the sync counter; after packet 15, for example, the next data header is
               // expected to carry 0.
               if (nSid != nseq)  counts = setBits(counts, 7, 4, getBits(counts, 7, 4) + 1);     //-- Bump Sync counter

               nseq = nSid + 1;
               obuf.setC(0);    //-- Frame can cross packets.
               }
            }


         //-------------------------------------------------------------------
         // Determine the dropped samples and flush them from ibuf. Mark the end.
         //-------------------------------------------------------------------

         if (nextLat)
            {
            // nextLat also forced the pad branch in this call, so the rLen words counted from
            // length at entry are discarded instead of copied. pstate stays at 4 while words of
            // the packet remain.
            counts = setBits(counts, 11, 8, getBits(counts, 11, 8) + 1);            //-- Bump Drop counter

            ibuf.rnxt(rLen << 2);

            length -= rLen;

            if (length > 0)    pstate = 4;
            }


         //-------------------------------
         // POST-PROCESS VECTOR 
         //-------------------------------

         counts = setBits(counts, 19, 16, (length > 0x0F ? 0xF : getBits(length, 3, 0)));
         counts = setBit(counts, 31, rok);


         // Applies the fractional fixup gathered during this call, then carries into cwsec once
         // picoseconds reach 1e12.
         cpsec += fixInc;

         if (cpsec >= mpsec)
            {
            cpsec -= mpsec;
            cwsec += 1;
            }

         if (pass == 0)
            {
            if ((halo.vbpr & 2) != 0)   System.out.printf("Upd  Counts=%x   Nxt w=%08x p=%012x   Cur w=%08x p=%012x   pstate=%d cnt=%d pass=%d\n", counts, nwsec, npsec, cwsec, cpsec, pstate, 0, pass);
            }

         pass = (pass >= 14 ? 0 : pass + 1);

         ibuf.rokLen(1024);
         return 0;
         }
      }
   }
