/*
 * Measures overlay performance from both ends. sendPing stamps a PING with a host number and a
 * measurement number. The remote callback echoes them in a PONG along with the hop count of the
 * incoming PING. handlePing then matches the PONG to the stored send time and records a round trip
 * time and both hop counts. multicastFileBlock sends numbered blocks to all nodes and records send
 * times, while handleFileBlock records first-arrival times and counts repeats per block ID.
 * Results live in nested Vectors indexed by host or block ID, then by sequence number, where a
 * null slot means nothing was recorded. setSocket must be called before any send or reply.
 */
package runserver;

import hypercast.ByteArrayUtility;
import hypercast.I_LogicalAddress;
import hypercast.I_OverlayMessage;
import hypercast.I_OverlaySocket;
import hypercast.I_ReceiveCallback;

import java.util.Vector;

class RunServerCallback implements I_ReceiveCallback {
    /**
     * Type codes carried in byte 0 of every payload; ReceiveCallback dispatches on them.
     */
    public static byte PING = 1;
    public static byte PONG = 2;
    public static byte FILE_BLOCK = 3;

    /**
     * A ping payload is one type byte plus three 4-byte integers (host number, measurement number,
     * hop count), which makes 13 bytes. Only payloads of exactly this length are treated as ping
     * traffic.
     */
    private static int PING_MSG_SIZE = 13;
    // the received block IDs and sequence numbers index the vectors below
    private static final int MAX_FILE_BLOCK_ID = 1 << 16;
    /**
     * handleFileBlock drops blocks whose ID or sequence number falls outside these bounds before
     * any receive Vector is resized.
     */
    private static final int MAX_BLOCKS_PER_FILE = 1 << 20;

    /**
     * Used for every send and reply; it is null until setSocket is called.
     */
    I_OverlaySocket socket;
    /**
     * Each element is a per-host Vector of Long milliseconds indexed by measurement number, and a
     * null slot is a ping that got no PONG.
     */
    public Vector    roundTripTimes;  // the round trip times of the ping measurements
    private Vector    pingSentTimes;   // the time of the sent ping measurements
    /**
     * Both hop count Vectors hold one Integer per host, overwritten by every matched PONG, so only
     * the latest counts remain.
     */
    private Vector    hopCountsOutgoing; // the hop count of each outgoing ping request
    private Vector    hopCountsIncoming; // the hop count of each incoming ping request

    // file download benchmark times kept here
    private Vector fileBlockSendTimes;     // times file blocks were sent
    /**
     * Per block ID, send times hold the test start at index 0 and the send time of sequence number
     * n at index n+1. Receive times hold the first arrival of sequence number n at index n.
     */
    private Vector fileBlockReceiveTimes;  // times file blocks were received
    private Vector duplicateBlocks;        // how many duplicate blocks received
    /**
     * Per block ID, the time of the most recent first-time arrival; duplicates never update it.
     */
    private Vector lastReceiveTime;
    
    public RunServerCallback() {
	pingSentTimes = new Vector();
	roundTripTimes = new Vector();
	hopCountsOutgoing = new Vector();
	hopCountsIncoming = new Vector();

	// file download benchmark times kept here
	fileBlockSendTimes = new Vector();
	fileBlockReceiveTimes = new Vector();
	duplicateBlocks = new Vector();
	lastReceiveTime = new Vector();
    }

    public void setSocket(I_OverlaySocket s) { socket = s; }

    /**
     * Dispatch checks both length and type byte. A 13-byte payload starting with PING or PONG is
     * ping traffic, and any other non-empty payload starting with FILE_BLOCK is a file block.
     * Everything else, including an empty payload, is only reported on stderr.
     */
    public void ReceiveCallback(I_OverlayMessage msg)  {
	byte[] payload = msg.getPayload();
	if (msg.getPayloadLength() == PING_MSG_SIZE
	    && (payload[0] ==  PING || payload[0] == PONG))
	        handlePing(msg);
	else if (msg.getPayloadLength() > 0 && payload[0] == FILE_BLOCK)
	        handleFileBlock(msg);
        else System.err.println(
	    "RunServerCallback received overlay message with unknown payload.");
    }

    // Creates a ping message and send it to address. The msgSeqNo argument is
    // the measurement number for that particular host.
    public void sendPing(I_LogicalAddress address, int hostSeqNo, int msgSeqNo) {
	// Bytes 9-12 stay zero here; the responder fills them with the hop count it measures.
	byte[] payload = new byte[PING_MSG_SIZE];
	payload[0] = PING;
	System.arraycopy(ByteArrayUtility.toByteArray(hostSeqNo), 0, 
			 payload, 1, 4);
	System.arraycopy(ByteArrayUtility.toByteArray(msgSeqNo), 0, payload, 5, 4);
	I_OverlayMessage msg = socket.createMessage(payload);

	// Grow the outer Vector so hostSeqNo is a valid index; the new slots stay null until a ping is
	// sent to that host.
	if(hostSeqNo>=pingSentTimes.size()){
	    pingSentTimes.setSize(hostSeqNo+1);
	}
	Vector timesPerHost = (Vector)pingSentTimes.elementAt(hostSeqNo);
	if(timesPerHost==null){
	    timesPerHost = new Vector();
	    pingSentTimes.setElementAt(timesPerHost, hostSeqNo);
	}
	if(timesPerHost.size()<=msgSeqNo){
	    timesPerHost.setSize(msgSeqNo+1);
	}
	// The send time is stored before sendToNode, and a repeated msgSeqNo overwrites the earlier
	// time.
	timesPerHost.setElementAt(new Long(System.currentTimeMillis()), msgSeqNo);

	socket.sendToNode(msg, address);
    }


    // Answers a PING with a PONG, or records the round trip time and the
    // hop counts when a PONG arrives.
    private void handlePing(I_OverlayMessage msg) {
	byte[] payload = msg.getPayload();
	if (payload[0] == PING) {  // Ping came, send pong back
	    // The PONG echoes bytes 1-8 unchanged so the pinging side can find its own send time.
	    // Bytes 9-12 carry this PING's hop count: the socket's hop limit minus the message's
	    // remaining hop limit.
	    byte[] pongPayload = new byte[PING_MSG_SIZE];
	    pongPayload[0] = PONG;
	    // copy the ping sequence numbers to the pong payload
	    System.arraycopy(payload, 1, pongPayload, 1, 8);
	    // Calculate the hop count on the incoming ping.
	    System.arraycopy(
		ByteArrayUtility.toByteArray(socket.getHopLimit() -   msg.getHopLimit()), 0, pongPayload, 9, 4);
	    I_OverlayMessage pong = socket.createMessage(pongPayload);
	    // The reply goes to the message's source address rather than to any stored peer.
	    socket.sendToNode(pong, msg.getSourceAddress());
	}
	else if (payload[0] == PONG) { // Pong came; stop counting.
	    // The clock is read before any lookup, so the bookkeeping below is not counted in the
	    // round trip.
	    long endTime = System.currentTimeMillis();
	    int hostSeqNo = ByteArrayUtility.toInteger(payload, 1);
	    int msgSeqNo = ByteArrayUtility.toInteger(payload, 5);
	    int outgoingHopCount= ByteArrayUtility.toInteger(payload, 9);
	    // A PONG whose host or measurement number is negative, or was never stamped by sendPing,
	    // is reported and discarded instead of indexing the Vectors.
	    if (hostSeqNo >= 0 && hostSeqNo<pingSentTimes.size() &&
		pingSentTimes.elementAt(hostSeqNo) != null) {
		Vector timesPerHost = (Vector)pingSentTimes.elementAt(hostSeqNo);
		if (msgSeqNo >= 0 && msgSeqNo<timesPerHost.size() &&
		    timesPerHost.elementAt(msgSeqNo) != null) {
		    long startTime = ((Long)timesPerHost.elementAt(msgSeqNo)).longValue();
		    // Example: a PING sent at 5000 ms and a PONG read at 5120 ms give 120 ms.
		    long roundTripTime = endTime - startTime;
		    // Save round trip time
		    Vector rTripForHost  = null;
		    // The per-host Vector is created on the first success. The outer Vector may already be
		    // long enough because of another host and still hold null at this index.
		    if( roundTripTimes.size()<=hostSeqNo ){
			rTripForHost = new Vector();
			roundTripTimes.setSize(hostSeqNo+1);
			roundTripTimes.setElementAt(rTripForHost, hostSeqNo);
		    }
		    else{
			rTripForHost = (Vector)roundTripTimes.elementAt(hostSeqNo);
			if(rTripForHost==null){
			    rTripForHost = new Vector();
			    roundTripTimes.setElementAt(rTripForHost, hostSeqNo);
			}
		    }
		    if(rTripForHost.size()<=msgSeqNo){
			rTripForHost.setSize(msgSeqNo+1);
		    }
		    rTripForHost.setElementAt(new Long(roundTripTime), msgSeqNo);
		    // Save hop count;
		    int incomingHopCount= socket.getHopLimit() - msg.getHopLimit();
		    // The two hop count Vectors are only ever grown here and together, so they always
		    // share one length.
		    if(hopCountsOutgoing.size()<=hostSeqNo){
			hopCountsOutgoing.setSize(hostSeqNo+1);
			hopCountsIncoming.setSize(hostSeqNo+1);
		    }
		    hopCountsOutgoing.setElementAt(new Integer(outgoingHopCount), hostSeqNo);
		    hopCountsIncoming.setElementAt(new Integer(incomingHopCount), hostSeqNo);
		}
		else {
		    System.err.println("PingResponder received PONG #" + msgSeqNo +
				   " when PING #" + msgSeqNo + 
				   "  had not been sent!");
		}
	    } else 
		System.err.println("PingResponder received PONG from node that was not sent PING!");
	}
    }

    // Get the average round trip time for a given host
    //
    // @param hostSeqNo the unique ID of the host
    // @return the round trip time or -1 if all pings were unsuccessful
    public double getAvgRTT(int hostSeqNo) {
	// An out-of-range host number and a host with no answered ping both yield -1.
	if ( roundTripTimes.size()<=hostSeqNo ) return -1.0;
	Vector rTripForHost = (Vector)roundTripTimes.elementAt(hostSeqNo);
	if(rTripForHost==null) return -1.0;

	long sum = 0;
	int pingCount=0;
	for(int i=0; i<rTripForHost.size(); i++) {
	    if(rTripForHost.elementAt(i)!=null) {
		sum += ((Long)rTripForHost.elementAt(i)).longValue();
		pingCount++;
	    }
	}
	if(pingCount==0){
	    return -1.0;
	}
	// The cast makes the division floating point, and /1000 turns milliseconds into seconds. For
	// example, 120 and 80 ms give 200/1000/2 = 0.1 s.
	return (double)sum/1000/pingCount;
    }
    
    // Get the standard deviation of round trip times for a given host
    // 
    // @param hostSeqNo the unique ID of the host
    // @return the standard deviation or -1 if all pings were unsuccessful
    public double getRTTStandardDeviation(int hostSeqNo) {
	// getAvgRTT supplies the mean in seconds and also acts as the guard. A negative result means
	// no answered ping, which also keeps pingCount above zero for the final division.
	double mean = getAvgRTT(hostSeqNo);
	if(mean < 0.0) return -1.0;

	Vector rTripForHost = (Vector)roundTripTimes.elementAt(hostSeqNo);
	double sumOfDiffs = 0.0;
	int pingCount = 0;
	for(int i=0; i<rTripForHost.size(); i++) {
	    if(rTripForHost.elementAt(i)!=null) {
		double diff = (double)((Long)rTripForHost.elementAt(i)).longValue()/1000-mean;
		sumOfDiffs += diff * diff;
		pingCount ++;
	    }
	}
	// Divides by the count, not by count minus one. For example, 0.12 and 0.08 s around a mean of
	// 0.1 give sqrt(0.0008/2) = 0.02 s.
	return Math.sqrt(sumOfDiffs/pingCount);
    }
    
    // Get the number of successful pings of a given pinged host.
    //
    // @param hostSeqNo the unique ID of the pinged host
    // @return the number of successful pings
    public int getNumOfSuccessfulPings(int hostSeqNo) {
	if(roundTripTimes.size()<=hostSeqNo) return 0;
	Vector rTripForHost = (Vector)roundTripTimes.elementAt(hostSeqNo);
	if ( rTripForHost == null ) return 0;

	int pingCount = 0;
	for(int i=0; i<rTripForHost.size(); i++) {
	    if(rTripForHost.elementAt(i)!=null) pingCount ++;
	}
	return pingCount;
    }

    // Get the number of hops traversed by the outgoing ping messages 
    // for a given host.
    //
    // @param hostSeqNo the unique ID of the pinged host
    // @return the last recorded hop count or -1 if none was recorded
    public int getHopCountOutgoing(int hostSeqNo) {
	if(hostSeqNo < hopCountsOutgoing.size() ) {
	    Integer hopCount = (Integer)hopCountsOutgoing.elementAt(hostSeqNo);
	    if(hopCount != null) return hopCount.intValue();
	}
	return -1;
    }

    // Get the hop count of the ping message returned from the pinged host.
    //
    // @param hostSeqNo the unique ID of the pinged host
    // @return the last recorded hop count or -1 if none was recorded
    public int getHopCountIncoming(int hostSeqNo) {
	if(hostSeqNo < hopCountsIncoming.size() ) {
	    Integer hopCount = (Integer)hopCountsIncoming.elementAt(hostSeqNo);
	    if(hopCount != null) return hopCount.intValue();
	}
	return -1;
    }

    // Get the number of the host currently being measured.
    // @return the measureNum we are currently on
    public int getMeasureNum()      { return roundTripTimes.size(); }



    // download test stuff
    // multicast a file block (id is fileBlockID)
    public void multicastFileBlock(int blockSize, int fileBlockID) {
	// Store the send time 
	if(fileBlockSendTimes.size()<=fileBlockID) {
	    fileBlockSendTimes.setSize(fileBlockID+1);
	}
	// The first send for an ID creates its Vector and stores the test start at index 0, so the
	// send time for sequence number n lands at index n+1.
	Vector blockTimes = (Vector)fileBlockSendTimes.elementAt(fileBlockID);
	if(blockTimes == null) {
	    blockTimes = new Vector();
	    fileBlockSendTimes.setElementAt( blockTimes, fileBlockID);
	    // Store the start time of the test
	    blockTimes.addElement(new Long(System.currentTimeMillis()));
	}
	// Example: the first call leaves [start], so msgSeqNo is 0 and the Vector becomes [start, s0].
	// The next call sends msgSeqNo 1 and appends s1.
	int msgSeqNo = blockTimes.size()-1;

	// The payload is padded to at least RunServer.MIN_BYTES_PER_FILE_BLOCK, which handleFileBlock
	// also requires. Only bytes 0-8 carry the type, block ID and sequence number; the rest stay
	// zero.
	byte[] payload = new byte[Math.max(RunServer.MIN_BYTES_PER_FILE_BLOCK, blockSize)];
	payload[0] = FILE_BLOCK;
	
	// Now the file id
	System.arraycopy(ByteArrayUtility.toByteArray(fileBlockID), 0, 
			 payload, 1, 4);
	// Now the msg sequence number
	System.arraycopy(ByteArrayUtility.toByteArray(msgSeqNo), 0, payload, 5, 4);

	I_OverlayMessage msg = socket.createMessage(payload);
	// The send time is appended only after sendToAll returns.
	socket.sendToAll(msg);

	blockTimes.addElement(new Long(System.currentTimeMillis()));
    }

    // download test stuff
    public void handleFileBlock(I_OverlayMessage msg) {
	byte[] payload = msg.getPayload();

	// Rejects payloads shorter than the size multicastFileBlock always sends.
	if (payload == null || payload.length < RunServer.MIN_BYTES_PER_FILE_BLOCK) {
	    System.err.println("RunServerCallback received file block with truncated header.");
	    return;
	}

	int fileBlockID = ByteArrayUtility.toInteger(payload, 1);
	int msgSeqNo = ByteArrayUtility.toInteger(payload, 5);

	// A negative or too-large value is logged and dropped before any Vector is resized.
	if (fileBlockID < 0 || fileBlockID > MAX_FILE_BLOCK_ID
	    || msgSeqNo < 0 || msgSeqNo > MAX_BLOCKS_PER_FILE) {
	    System.err.println("RunServerCallback received file block with invalid block ID #"
			       + fileBlockID + " or sequence number #" + msgSeqNo + ".");
	    return;
	}

	if (fileBlockReceiveTimes.size()<=fileBlockID)
	    fileBlockReceiveTimes.setSize(fileBlockID+1);	
	if (duplicateBlocks.size()<=fileBlockID) 
	    duplicateBlocks.setSize(fileBlockID+1);
	Vector receiveTimes = (Vector)fileBlockReceiveTimes.elementAt(fileBlockID);
	if (receiveTimes == null) {
	    receiveTimes = new Vector();
	    fileBlockReceiveTimes.setElementAt( receiveTimes, fileBlockID);
	}
	if (receiveTimes.size()<=msgSeqNo) 
	    receiveTimes.setSize(msgSeqNo+1);

	// A filled slot means this sequence number already arrived. Only the ID's duplicate counter
	// changes, and the first arrival time is kept.
	if (receiveTimes.elementAt(msgSeqNo) != null) {
	    Long d = (Long)duplicateBlocks.elementAt(fileBlockID);
	    if (d == null) duplicateBlocks.setElementAt(new Long(1), fileBlockID);
	    else duplicateBlocks.setElementAt(new Long(d.longValue()+1), fileBlockID);
	}
	else {
	    if (lastReceiveTime.size() <= fileBlockID)
		lastReceiveTime.setSize(fileBlockID + 1);
	    // A new arrival updates both the per-ID latest arrival time and the slot for this sequence
	    // number.
	    lastReceiveTime.setElementAt(new Long(System.currentTimeMillis()), fileBlockID);
	    receiveTimes.setElementAt(new Long(System.currentTimeMillis()), msgSeqNo);
	}
    }

    /**
     * Index 0 is the start time stored on the first multicastFileBlock call for this ID; -1 means
     * no block with this ID was sent.
     */
    public long getStartTimeOfBWTest(int fileBlockID) {
	if(fileBlockSendTimes.size()<=fileBlockID) return -1;
	Vector timesForFile = (Vector)fileBlockSendTimes.elementAt(fileBlockID);
	if (timesForFile == null) return -1;
	// Get the send time of the zeroeth block
	return ((Long)timesForFile.elementAt(0)).longValue();
    }

    /**
     * Counts distinct sequence numbers received, since a duplicate never fills a second slot; -1
     * means nothing with this ID arrived.
     */
    public int getNumOfArrivals(int fileBlockID) {
	if(fileBlockReceiveTimes.size()<=fileBlockID) return -1;
	Vector timesForFile = (Vector)fileBlockReceiveTimes.elementAt(fileBlockID);
	if (timesForFile == null) return -1;
	int sum = 0;
	for (int i = 0; i < timesForFile.size(); i++)
	    if (timesForFile.elementAt(i) != null) sum++;
	return sum;
    }
    
    /**
     * Reads index blockSeqNo+1 because index 0 holds the test start.
     */
    public long getSendTimeOfNthBlock(int fileBlockID, int blockSeqNo) {
	if(fileBlockSendTimes.size() <= fileBlockID) return -1;
	Vector timesForFile = (Vector)fileBlockSendTimes.elementAt(fileBlockID);
	if (timesForFile == null) return -1;
	// Get the t1 for the time of this non-zeroeth block
	if (timesForFile.size() <= blockSeqNo+1) return -1;
	return ((Long)timesForFile.elementAt(blockSeqNo+1)).longValue();
    }

    public long getAvgSendTimeOfBlocks(int fileBlockID) {
	if(fileBlockSendTimes.size() <= fileBlockID) return -1;
	Vector timesForFile = (Vector)fileBlockSendTimes.elementAt(fileBlockID);
	if (timesForFile == null) return -1;
	// Times are averaged relative to the first entry
	if (timesForFile.elementAt(0) == null) return 0;
	long startTime = ((Long)timesForFile.elementAt(0)).longValue();

	long sumOfupDiffs = 0;//elapsed between the departure of this message and the first one
	int blockCount = 0;

	// Averages entries 0 through size-2 relative to the start entry and adds the mean back. For
	// example, [1000, 1010, 1030] gives (0+10)/2 = 5 and returns 1005.
	for (int i = 0; i < timesForFile.size()-1; i++) {
	    Long currentTime = (Long)timesForFile.elementAt(i);
	    if (currentTime != null) {
		long diff = currentTime.longValue()-startTime;
		sumOfupDiffs += diff;
		blockCount ++;
	    }
	}
	// Integer division truncates the average to whole milliseconds.
	return startTime + sumOfupDiffs/blockCount;
    }

    /**
     * -1 covers an unknown ID, a sequence number beyond the Vector, and a slot not yet received.
     */
    public long getReceiveTimeOfNthBlock(int fileBlockID, int blockSeqNo) {
	if (fileBlockReceiveTimes.size() <= fileBlockID) return -1;
	Vector timesForFile = (Vector)fileBlockReceiveTimes.elementAt(fileBlockID);
	if (timesForFile == null) return -1;
	if (timesForFile.size()<=blockSeqNo) return -1;
	if (timesForFile.elementAt(blockSeqNo) == null) return -1;
	return ((Long)timesForFile.elementAt(blockSeqNo)).longValue();
    }

    public long getReceiveTimeOfLastBlock(int fileBlockID) {
	if (lastReceiveTime.size() <= fileBlockID) return -1;
	if (lastReceiveTime.elementAt(fileBlockID) == null) return -1;
	return ((Long)lastReceiveTime.elementAt(fileBlockID)).longValue();
    }

    /**
     * Returns 0 rather than -1 for an unknown ID, meaning no duplicates were seen.
     */
    public long getNumOfDuplicates(int fileBlockID) {
	if (duplicateBlocks.size() <= fileBlockID) return 0;
	Long d = (Long)duplicateBlocks.elementAt(fileBlockID);
	if (d == null) return 0;
	else return d.longValue();
    }

    public long getAvgReceiveTimeOfBlocks(int fileBlockID) {
	if(fileBlockReceiveTimes.size() <= fileBlockID) return -1;
	Vector timesForFile = (Vector)fileBlockReceiveTimes.elementAt(fileBlockID);
	if (timesForFile == null) return -1;
	// Times are averaged relative to the first entry
	if (timesForFile.elementAt(0) == null) return -1;
	// The arrival of sequence number 0 is the reference, so the result is -1 if it never arrived,
	// even when later blocks did.
	long startTime = ((Long)timesForFile.elementAt(0)).longValue();

	long sumOfupDiffs = 0;//elapsed between the arrival of this message and the first one
	int blockCount = 0;

	// Every slot is included and null gaps are skipped. For example, [2000, null, 2030] gives
	// (0+30)/2 = 15 and returns 2015.
	for (int i = 0; i < timesForFile.size(); i++) {
	    Long currentTime = (Long)timesForFile.elementAt(i);
	    if (currentTime != null) {
		long diff = currentTime.longValue()-startTime;
		sumOfupDiffs += diff;
		blockCount ++;
	    }
	}
	return startTime + sumOfupDiffs/blockCount;
    }
}
