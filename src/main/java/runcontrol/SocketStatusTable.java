package runcontrol;

import hypercast.HyperCastStatsException;
import hypercast.MonitorAndControl.I_Monitor;
import hypercast.MonitorAndControl.MonMessage;
import hypercast.MonitorAndControl.NoSuchPortalException;
import hypercast.util.XmlUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Random;

import org.w3c.dom.Element;

/*
 * This class maintains the total sockets and the running sockets on all runservers.
 * Multiple sockets can be started on a single runserver at the same time.
 */
public class SocketStatusTable {
	private ArrayList socketStatusList;
	
	private RunControl runControl;
	
	private I_Monitor monitor;
	
	/**
	 * No method here assigns out or err. They must be set before any path that prints progress or
	 * errors.
	 */
	PrintWriter out;
	
	PrintWriter err;
	
	private long lastTimeStartingSockets = 0;
	
	private long lastTimeStoppingSockets = 0;
	
	/**
	 * This lock guards socketStatusList and the counts, and getLock exposes it so callers can hold
	 * it across several calls. synchronized is reentrant, so the nested synchronized methods below
	 * can take it again.
	 */
	private Object lock = new Object();
	
	
	public SocketStatusTable(RunControl runControl) {
		this.runControl = runControl;	
		this.monitor = runControl.getMonitor();
		// Both timestamps start at construction time.
		lastTimeStartingSockets = lastTimeStoppingSockets = System.currentTimeMillis();
		try {
			reset();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public Object getLock() {
		return lock;
	}
	
	public int[] getNodesOnServer() throws InterruptedException {
		updateSize();
		int[] nodes = new int[size()];
		// This includes inactive portals, unlike getRunningSocketCount().
		for (int i = 0; i < nodes.length; i++) nodes[i] = getRunningSocketCount(i);
		return nodes;
	}
	
	class SlowStartPair {
		int portalIndex;
		int socketIndex;
		SlowStartPair(int p, int s) {portalIndex = p; socketIndex = s;}
	}
	
	/**
	 * portals[i] is the index of the portal that messages[i] goes to. This type holds both start
	 * and stop batches.
	 */
	class StartMessageBatch {
		int[] portals;
		MonMessage[] messages;
	}
	
	class SlowStartMessage {
		int portal;
		MonMessage message;
		/**
		 * This is the last socket index set in this message: the highest for start, the lowest for
		 * stop.
		 */
		int lastSocketIndex;
	}
	
	
	/* 
	 * Generate a random order to iterate through all portals. 
	 * If there are five portals to start 25, 22, 15, 38, 3 sockets respectively,
	 * this function yields 25 zeros, 22 ones, 15 twos, 38 threes and 3 fours
	 * in a random order.
	 */
	private int[] getSlowStartSequence(int[] toStart) throws InterruptedException {
		ArrayList startOrder = new ArrayList();
		int[] socketCountBeforeStart = new int[toStart.length];
		for (int i = 0; i < toStart.length; i++) {
			socketCountBeforeStart[i] = getRunningSocketCount(i);
			for (int s = 0; s < toStart[i]; s++){
				startOrder.add(new Integer(i));
			}
		}
		
		int[] sequence = new int[startOrder.size()];
		int size = startOrder.size();
		Random random = new Random();
		/* Randomly generate the portal sequence. */
		for (int i = 0; i < size; i++) {
			int num = random.nextInt(startOrder.size());
			sequence[i] = ((Integer)startOrder.get(num)).intValue();
			startOrder.remove(num);
		}
		
		return sequence;
	}
	
	private StartMessageBatch getStartMessages(int[] toStart) throws InterruptedException { 
		int portalNumber = 0;
		for (int i = 0; i < toStart.length; i++) {
			if (toStart[i] > 0) portalNumber++;	
		}
		StartMessageBatch toReturn = new StartMessageBatch();
		toReturn.portals = new int[portalNumber];
		toReturn.messages = new MonMessage[portalNumber];
		int portalPointer = 0;
		for (int i = 0; i < toStart.length; i++) {
			if (toStart[i] > 0) {
				toReturn.portals[portalPointer] = i;
				toReturn.messages[portalPointer] = monitor.createSetRequest();
				int socketCountBeforeStart = getRunningSocketCount(i);
				for (int s = 1; s <= toStart[i]; s++){
					Element running = XmlUtil.getXmlValue(toReturn.messages[portalPointer].getDocument(), "Running", "true");
					// XPath socket indices are 1-based. With 3 sockets running and toStart[i] of
					// 2, this sets Socket[4] and Socket[5] to true.
					toReturn.messages[portalPointer].addStat(XmlUtil.createXPath("/Portal/Appl/Socket[" + (s + socketCountBeforeStart) + "]/Running"), running);	
				}
				portalPointer++;
			}
		}	
		return toReturn;
	}
	
	private StartMessageBatch getStopMessages(int[] toStop) throws InterruptedException {
		int portalNumber = 0;
		for (int i = 0; i < toStop.length; i++) if (toStop[i] > 0) portalNumber++;	
		StartMessageBatch toReturn = new StartMessageBatch();
		toReturn.portals = new int[portalNumber];
		toReturn.messages = new MonMessage[portalNumber];
		
		int portalPointer = 0;
		for (int i = 0; i < toStop.length; i++) {
			if (toStop[i] > 0) {
				toReturn.portals[portalPointer] = i;
				toReturn.messages[portalPointer] = monitor.createSetRequest();
				//retrieve how much sockets active at present.
				int socketCountBeforeStop = getRunningSocketCount(i);
				for (int s = 0; s < toStop[i]; s++){
					// This walks down from the highest running index. Indices at or below 0 are
					// skipped, so asking to stop more than are running yields fewer stats. With 5
					// running and 2 to stop, Socket[5] and Socket[4] are set to false.
					if (-s + socketCountBeforeStop > 0) {
						Element running = XmlUtil.getXmlValue(toReturn.messages[portalPointer].getDocument(), "Running", "false");
						toReturn.messages[portalPointer].addStat(XmlUtil.createXPath("/Portal/Appl/Socket[" + (-s + socketCountBeforeStop) + "]/Running"), running);
					}
				}
				portalPointer++;
			}
		}
		
		return toReturn;
	}
	
	
	/*
	 * sequence is an array of slots and each slot contains the index of a portal.
	 * Starting at "pos", at most slowStartNumber slots are taken. Slots of the same
	 * portal are merged into one message, so the batch may hold fewer portals than
	 * slots, and near the end of the sequence fewer slots remain than slowStartNumber.
	 */
	private StartMessageBatch getNextSlowStartMessages(int[] sequence, int pos, int slowStartNumber, boolean start) throws InterruptedException { 
		/* An array list of the form (portal_idx, message). */
		ArrayList startMessages = new ArrayList();
		int currentPointer = pos;
		int total = 0;
		// At most slowStartNumber slots from pos are consumed, one socket each. With
		// slowStartNumber of 0 or less the batch is empty.
		while (currentPointer < sequence.length && total < slowStartNumber) {
			boolean newPortal = true;
			/* Search for existing portal in start list. */
			int findex = 0;
			while (findex < startMessages.size()) {
				SlowStartMessage portal = (SlowStartMessage)startMessages.get(findex);
				if (portal.portal == sequence[currentPointer]) {
					newPortal = false;
					break;
				}
				findex++;
			}
			if (newPortal) { 
				SlowStartMessage newPortalMessage = new SlowStartMessage();  
				newPortalMessage.portal = sequence[currentPointer];
				newPortalMessage.message = monitor.createSetRequest();
				// For a portal new to this batch, start targets the first socket above those
				// running and stop targets the highest running socket. Later slots for the same
				// portal move one index further up or down. With 3 running, two start slots give
				// Socket[4] and Socket[5], and two stop slots give Socket[3] and Socket[2]. This
				// assumes running sockets occupy indices 1 to the running count.
				if (start) {
					Element running = XmlUtil.getXmlValue(newPortalMessage.message.getDocument(), "Running", "true");
					int runningSockets = getRunningSocketCount(newPortalMessage.portal);
					newPortalMessage.lastSocketIndex = runningSockets + 1;
					newPortalMessage.message.addStat(XmlUtil.createXPath("/Portal/Appl/Socket[" + newPortalMessage.lastSocketIndex + "]/Running"), running);
					startMessages.add(newPortalMessage);
				} else {
					Element running = XmlUtil.getXmlValue(newPortalMessage.message.getDocument(), "Running", "false");
					int runningSockets = getRunningSocketCount(newPortalMessage.portal);
					newPortalMessage.lastSocketIndex = runningSockets;
					newPortalMessage.message.addStat(XmlUtil.createXPath("/Portal/Appl/Socket[" + newPortalMessage.lastSocketIndex + "]/Running"), running);
					startMessages.add(newPortalMessage);			
				}
			} else {
				SlowStartMessage existingPortal = (SlowStartMessage)startMessages.get(findex);
				if (start) {
					Element running = XmlUtil.getXmlValue(existingPortal.message.getDocument(), "Running", "true");
					existingPortal.message.addStat(XmlUtil.createXPath("/Portal/Appl/Socket[" + (existingPortal.lastSocketIndex + 1) + "]/Running"), running);
					existingPortal.lastSocketIndex++;				
				} else {
					Element running = XmlUtil.getXmlValue(existingPortal.message.getDocument(), "Running", "false");
					existingPortal.message.addStat(XmlUtil.createXPath("/Portal/Appl/Socket[" + (existingPortal.lastSocketIndex - 1) + "]/Running"), running);
					existingPortal.lastSocketIndex--;
				}
			}
			
			currentPointer++;
			total++;
		}
		
		StartMessageBatch toReturn = new StartMessageBatch();
		toReturn.portals = new int[startMessages.size()];
		toReturn.messages = new MonMessage[startMessages.size()];
		/* put the messages into the returned batch. */
		for (int i = 0; i < startMessages.size(); i++) {
			SlowStartMessage message = (SlowStartMessage)startMessages.get(i);
			toReturn.portals[i] = message.portal;
			toReturn.messages[i] = message.message;
		}
		
		return toReturn;
	}
	
	public int startSockets(int toStart, boolean uniformStart, int slowStartNumber) throws IllegalArgumentException, InterruptedException {
		// The timestamp is taken before the lock, so it records the request even if the call then
		// waits or throws.
		lastTimeStartingSockets = System.currentTimeMillis();
		synchronized(lock) {
			if (uniformStart) return startNewSocketsUniform(toStart, slowStartNumber);
			else return startNewSocketsInOrder(toStart, slowStartNumber);
		}
	}
	
	public int stopSockets(int toStop, boolean uniformStart, int slowStopNumber) throws IllegalArgumentException, InterruptedException {
		// As in startSockets, the timestamp is taken before the lock.
		lastTimeStoppingSockets = System.currentTimeMillis();
		synchronized(lock) {
			if (uniformStart) return stopSocketsUniform(toStop, slowStopNumber);
			else return stopSocketsInOrder(toStop, slowStopNumber);
		}
	}
	
	/*
	 * Start multiple sockets on multiple RunServers at the same time.
	 * toStarts tells how many sockets to start on portal 0, and the second element to be start 
	 * on the second portal and so on. If no sockets are going to be started on a portal, put
	 * 0 on its corresponding position.
	 */
	private int startNewSockets(int[] toStart) throws InterruptedException {
		int startedSockets = 0;
		StartMessageBatch messages = getStartMessages(toStart); 

		/* Set socket status attributes for portals in the start message. */
		for (int i = 0; i < toStart.length; i++) {
			if (toStart[i] > 0) {	
				SocketStatus socketStatus = get(i);
				/* No longer sync with the RunServer. */
				socketStatus.setSync(false);
				// The table is raised before sending and marked out of sync. An entry returns to
				// sync only once its portal replies; otherwise the raised count stays until a
				// later sync re-reads it.
				int newRunningSocketNumber = socketStatus.getRunningSockets() + toStart[i];
				socketStatus.setRunningSockets(newRunningSocketNumber);
			}
		}
		
		/* Send start message batch to RunServers. */
		MonMessage[] replyBuffer;
		try {
			replyBuffer = runControl.getCommandRunner().sendQueries(messages.portals, messages.messages);
		} catch (NoSuchPortalException e) {
			err.println("Cannot start new sockets: " + e.toString());
			return 0;
		}
		
		/* Mark portals that do not ack the start message as out of sync. */
		for (int i = 0; i < replyBuffer.length; i++) {
			SocketStatus socketStatus = get(messages.portals[i]);
			if (replyBuffer[i] == null) {
				err.println("Message not acked by RS " + messages.portals[i]);
				socketStatus.setSync(false);
			} else {
				startedSockets += toStart[messages.portals[i]];
				socketStatus.setSync(true);
			}
		}
		
		return startedSockets;
	}
	
	/*
	 * Stop multiple sockets on multiple RunServers at the same time.
	 * toStops tells how many sockets to stop on portal 0, and the second element to be stop
	 * on the second portal and so on. If no sockets are going to be stopped on a portal, put
	 * 0 on its corresponding position.
	 */
	private int stopSockets(int[] toStop) throws InterruptedException {
		int stoppedSockets = 0;
		StartMessageBatch messages = getStopMessages(toStop); 

		/* Set socket status attributes for portals in the stop message. */
		for (int i = 0; i < toStop.length; i++) {
			if (toStop[i] > 0) {
				SocketStatus socketStatus = get(i);
				/* No longer sync with the RunServer. */
				socketStatus.setSync(false);
				// The table is lowered before sending, with the same sync handling as in
				// startNewSockets.
				int newRunningSocketNumber = socketStatus.getRunningSockets() - toStop[i];
				socketStatus.setRunningSockets(newRunningSocketNumber);
			}
		}
		
		/* Send stop message batch to RunServers. */
		MonMessage[] replyBuffer;
		try {
			replyBuffer = runControl.getCommandRunner().sendQueries(messages.portals, messages.messages);
		} catch (NoSuchPortalException e) {
			err.println("Cannot stop new sockets: " + e.toString());
			return 0;
		}

		/* Mark portals that do not ack the stop message as out of sync. */
		for (int i = 0; i < replyBuffer.length; i++) {
			SocketStatus socketStatus = get(messages.portals[i]);
			if (replyBuffer[i] == null) {
				err.println("Message not acked by RS " + messages.portals[i]);
				socketStatus.setSync(false);
			} else {
				stoppedSockets += toStop[messages.portals[i]];
				socketStatus.setSync(true);
			}
		}
		
		return stoppedSockets;
	}
	
	private int startNewSocketsSlowly(int[] toStart, int slowStartNumber) throws InterruptedException {
		int startedSockets = 0;
		
		/* Start sockets in batches in a random sequence to all portals. */
		int[] sequence = getSlowStartSequence(toStart);
		int slowStartPos = 0;
		while (slowStartPos < sequence.length) {
			/* Start messages for slow start. */
			StartMessageBatch messages = getNextSlowStartMessages(sequence, slowStartPos, slowStartNumber, true); 

			/* Print out start progress. */
			for (int i = 0; i < slowStartNumber; i++) {
				if (slowStartPos + i < sequence.length) {
					out.print(".");
					out.flush();
				} 
			}
			/* Set socket status attributes for portals in the start slot. */
			for (int i = 0; i < messages.portals.length; i++) {
				SocketStatus socketStatus = get(messages.portals[i]);
				/* No longer sync with the RunServer. */
				socketStatus.setSync(false);
				// One stat is added per socket, so getStatsCount is the number of sockets this
				// message starts. The table is raised before the next batch is built, and
				// getNextSlowStartMessages reads it, so each batch continues at the socket after
				// the previous one.
				int newRunningSocketNumber = socketStatus.getRunningSockets() + messages.messages[i].getStatsCount();
				socketStatus.setRunningSockets(newRunningSocketNumber);
			}
			
			/* Send start messages for slow start to RunServers. */
			MonMessage[] replyBuffer;
			try {
				replyBuffer = runControl.getCommandRunner().sendQueries(messages.portals, messages.messages);
			} catch (NoSuchPortalException e) {
				err.println("Cannot start new sockets: " + e.toString());
				// This returns 0 even if earlier batches were already sent and counted.
				return 0;
			}
			
			/* Mark portals that do not ack the start message as out of sync. */
			for (int i = 0; i < replyBuffer.length; i++) {
				SocketStatus socketStatus = get(messages.portals[i]);
				if (replyBuffer[i] == null) {
					err.println("Message not acked by RS " + messages.portals[i]);
					socketStatus.setSync(false);
				} else {
					startedSockets += messages.messages[i].getStatsCount();
					socketStatus.setSync(true);
				}
			}
			
			slowStartPos += slowStartNumber;
			// With 10 slots and a batch of 3, batches start at 0, 3, 6 and 9. The one-second pause
			// follows the batches at 0, 3 and 6, not the last one, after which the position is 12,
			// which is not below 10.
			if (slowStartPos < sequence.length) {
				Thread.sleep(1000);
			}
		}	
		out.println();
			
		return startedSockets;
	}
	
	private int stopSocketsSlowly(int[] toStop, int slowStartNumber) throws InterruptedException {
		int stoppedSockets = 0;
		
		/* Stop sockets in batches in a random sequence to all portals. */
		int[] sequence = getSlowStartSequence(toStop);
		int slowStopPos = 0;
		while (slowStopPos < sequence.length) {
			/* Stop messages for slow stop. */
			StartMessageBatch messages = getNextSlowStartMessages(sequence, slowStopPos, slowStartNumber, false); 

			/* Print out stop progress. */
			for (int i = 0; i < slowStartNumber; i++) {
				if (slowStopPos + i < sequence.length) {
					out.print(".");
					out.flush();
				} 
			}
			/* Set socket status attributes for portals in the stop slot. */
			for (int i = 0; i < messages.portals.length; i++) {
				SocketStatus socketStatus = get(messages.portals[i]);
				/* No longer sync with the RunServer. */
				socketStatus.setSync(false);
				int newRunningSocketNumber = socketStatus.getRunningSockets() - messages.messages[i].getStatsCount();
				socketStatus.setRunningSockets(newRunningSocketNumber);
			}
			
			/* Send stop messages for slow stop to RunServers. */
			MonMessage[] replyBuffer;
			try {
				replyBuffer = runControl.getCommandRunner().sendQueries(messages.portals, messages.messages);
			} catch (NoSuchPortalException e) {
				err.println("Cannot stop new sockets: " + e.toString());
				return 0;
			}
			
			/* Mark portals that do not ack the stop message as out of sync. */
			for (int i = 0; i < replyBuffer.length; i++) {
				SocketStatus socketStatus = get(messages.portals[i]);
				if (replyBuffer[i] == null) {
					err.println("Message not acked by RS " + messages.portals[i]);
					socketStatus.setSync(false);
				} else {
					stoppedSockets += messages.messages[i].getStatsCount();
					socketStatus.setSync(true);
				}
			}
			
			slowStopPos += slowStartNumber;
			if (slowStopPos < sequence.length) {
				Thread.sleep(1000);
			}
		}	
		out.println();
			
		return stoppedSockets;
	}
	
	/*
	 * Try to start all requested sockets uniformly on all portals.
	 * If some portals don't have enough sockets to start, it will start
	 * all available sockets on that portal and re-distribute the remaining
	 * sockets among remaining portals.
	 */
	private int startNewSocketsUniform(int toStart, int slowStartNumber) throws IllegalArgumentException, InterruptedException {
		// The check counts active portals only, and it throws before any message is sent or the
		// table is changed.
		int availableSockets = getAvailableSocketCount();
		if (availableSockets < toStart) 
			throw new IllegalArgumentException("Not enough available sockets to start. " 
					+ toStart + " is needed, " + availableSockets + " is available");
		
		int remainToStart = toStart;
		int portalCount = size();
		int[] toStarts = new int[portalCount];
		boolean notFinished = true;
		for (int i = 0; i < portalCount; i++) toStarts[i] = 0;
		// notFinished ends the loop when a whole pass finds no capacity, for example when
		// isPortalActive throws for every portal.
		while (remainToStart > 0 && notFinished) {		
			notFinished = false;
			// Each pass gives one more socket to every active portal that still has spare
			// capacity. It stops when none remain to start or a pass adds nothing. For available
			// {1, 5, 5} and toStart 7, the passes give {1, 1, 1}, {1, 2, 2} and {1, 3, 3}.
			for (int i = 0; i < portalCount; i++) {
				try {
					if (monitor.isPortalActive(i) && get(i).getAvailableSockets() - toStarts[i] > 0) {
						toStarts[i]++;
						notFinished = true;
						remainToStart--;
					}
				} catch (NoSuchPortalException e) {
					e.printStackTrace();
				}
				if (remainToStart <= 0) break;
			}
		}
		
		int realStarts;
		// A slowStartNumber of 0 sends one batch covering all portals. Any other value sends that
		// many sockets per round, with pauses between rounds.
		if (slowStartNumber == 0) realStarts = startNewSockets(toStarts);
		else realStarts = startNewSocketsSlowly(toStarts, slowStartNumber);
		
		return realStarts;
	}
	
	/*
	 * Try to stop all requested sockets uniformly on all portals.
	 * If some portals don't have enough sockets to stop, it will stop
	 * all running sockets on that portal and re-distribute the remaining
	 * to stops among remaining portals such that the loads of sockets on 
	 * portals are even.
	 */
	private int stopSocketsUniform(int toStop, int slowStopNumber) throws IllegalArgumentException, InterruptedException {
		int runningSocketCount = getRunningSocketCount();
		if (runningSocketCount < toStop) 
			throw new IllegalArgumentException("Not enough sockets to stop. " 
					+ toStop + " is needed, " + runningSocketCount + " is running");
		
		int remainToStop = toStop;
		int portalCount = size();
		int[] toStops = new int[portalCount];
		boolean notFinished = true;
		for (int i = 0; i < portalCount; i++) toStops[i] = 0;
		while (remainToStop > 0 && notFinished) {		
			notFinished = false;
			for (int i = 0; i < portalCount; i++) {
				try {
					// This is the same round robin over running sockets. For running {1, 5, 5} and
					// toStop 7 the plan is {1, 3, 3}.
					if (monitor.isPortalActive(i) && get(i).getRunningSockets() - toStops[i] > 0){
						toStops[i]++;
						notFinished = true;
						remainToStop--;
					}
				} catch (NoSuchPortalException e) {
					e.printStackTrace();
				}
				if (remainToStop <= 0) break;
			}
		}
		
		int realStops;
		if (slowStopNumber == 0) realStops = stopSockets(toStops);
		else realStops = stopSocketsSlowly(toStops, slowStopNumber);
		
		return realStops;
	}
	
	/*
	 * Start up sockets in order of portal index until enough.
	 */
	private int startNewSocketsInOrder(int toStart, int slowStartNumber) throws IllegalArgumentException, InterruptedException {
		int availableSockets = getAvailableSocketCount();
		if (availableSockets < toStart) 
			throw new IllegalArgumentException("Not enough available sockets to start. " 
					+ toStart + " is needed, " + availableSockets + " is available");
		
		int portalCount = size();
		int[] toStarts = new int[portalCount];
		for (int i = 0; i < portalCount; i++) toStarts[i] = 0;
		int remainToStart = toStart;
		// Portals are filled from index 0 upward. For available {2, 5} and toStart 4 the plan is
		// {2, 2}.
		for (int i = 0; i < size(); i++) {
			try {
				if (monitor.isPortalActive(i)) {
					int availableNum = get(i).getAvailableSockets();
					if (availableNum > 0) {
						int newStartNum = (remainToStart > availableNum ? availableNum : remainToStart);
						toStarts[i] = newStartNum;
						remainToStart -= newStartNum;
					}
				}
			} catch (NoSuchPortalException e) {
				e.printStackTrace();
			}
			if (remainToStart <= 0) break;
		}
		
		int realStarts;
		if (slowStartNumber == 0) realStarts = startNewSockets(toStarts);
		else realStarts = startNewSocketsSlowly(toStarts, slowStartNumber);
		
		return realStarts;
	}

	/*
	 * Stop sockets in reverse order of portal index until enough.
	 */
	private int stopSocketsInOrder(int toStop, int slowStopNumber) throws IllegalArgumentException, InterruptedException {
		int runningSocketCount = getRunningSocketCount();
		if (runningSocketCount < toStop) 
			throw new IllegalArgumentException("Not enough running sockets to stop. " 
					+ toStop + " is needed, " + runningSocketCount + " is running");
		
		int portalCount = size();
		int[] toStops = new int[portalCount];
		for (int i = 0; i < portalCount; i++) toStops[i] = 0;
		int remainToStop = toStop;
		// Sockets are taken from the highest portal index down. For running {3, 2} and toStop 4
		// the plan is {2, 2}.
		for (int i = size() - 1; i >= 0; i--) {
			try {
				if (monitor.isPortalActive(i)) {
					int runningNum = get(i).getRunningSockets();
					if (runningNum > 0) {
						int newStopNum = (remainToStop > runningNum ? runningNum : remainToStop);
						toStops[i] = newStopNum;
						remainToStop -= newStopNum;
					}
				}
			} catch (NoSuchPortalException e) {
				e.printStackTrace();
			}
			if (remainToStop <= 0) break;
		}
		
		int realStops;
		if (slowStopNumber == 0) realStops = stopSockets(toStops);
		else realStops = stopSocketsSlowly(toStops, slowStopNumber);
		
		return realStops;
	}

	
	public int getAvailableSocketCount() throws InterruptedException {
		return getTotalSocketCount() - getRunningSocketCount();
	}
	
	public int getRunningSocketCount() throws InterruptedException {
		updateSize();
		int count = 0;
		// Only active portals are summed. A NoSuchPortalException ends the loop and returns the
		// count so far.
		for (int i = 0; i < size(); i++)
			try {
				if (monitor.isPortalActive(i)) {
					count+= getRunningSocketCount(i);
				}
			} catch (NoSuchPortalException e) {
				return count;
			}
		return count;
	}
	
	public int getTotalSocketCount() throws InterruptedException {
		updateSize();
		int count = 0;
		for (int i = 0; i < size(); i++)
			try {
				if (monitor.isPortalActive(i))
					count+= getTotalSocketCount(i);
			} catch (NoSuchPortalException e) {
				return count;
			}
		return count;
	}
	
	private MonMessage createStartMessage(int portal, int newRunningSockets) {
		SocketStatus socketStatus = get(portal);
		
		MonMessage startRequest = monitor.createSetRequest();
		
		// Every socket from 1 to the cached total is set, so the portal ends with exactly sockets
		// 1 to newRunningSockets running, whatever its prior state. With a total of 4 and 2
		// requested, sockets 1 and 2 become true and sockets 3 and 4 false.
		for (int i = 1; i <= socketStatus.getTotalSockets(); i++) {
			/* Sockets 1..newRunningSockets run, the rest are stopped. */
			if (i <= newRunningSockets) {
				Element running = XmlUtil.getXmlValue(startRequest.getDocument(), "Running", "true");
				startRequest.addStat(XmlUtil.createXPath("/Portal/Appl/Socket[" + i + "]/Running"), running);
			}else {
				Element running = XmlUtil.getXmlValue(startRequest.getDocument(), "Running", "false");
				startRequest.addStat(XmlUtil.createXPath("/Portal/Appl/Socket[" + i + "]/Running"), running);
			}
		}
		
		return startRequest;
	}
	
	/*
	 * Set portal <portal> to have exactly newRunningSockets sockets running.
	 * newRunningSockets must be less than or equal to the total socket count.
	 */
	public boolean setRunningSocketCount(int portal, int newRunningSockets) throws InterruptedException, NoSuchPortalException, NumberFormatException, HyperCastStatsException {
		CommandRunner commandRunner = runControl.getCommandRunner();
		// Syncing first makes the bounds check and the equality test below use the counts last
		// reported by the RunServer.
		if (!isSync(portal)) sync(portal);
		SocketStatus socketStatus = get(portal);
		
		/* Cannot run more sockets than the RunServer has. */
		if (newRunningSockets > socketStatus.getTotalSockets()) 
			throw new IllegalArgumentException("Number of sockets to start is larger than the total socket number on RunServer " + portal);
		
		/* Current running number is already what it's supposed to be, do nothing. */
		if (newRunningSockets == getRunningSocketCount(portal)) return true;
		
		if (newRunningSockets > getRunningSocketCount(portal)) lastTimeStartingSockets = System.currentTimeMillis();
		else lastTimeStoppingSockets = System.currentTimeMillis();
		
		MonMessage startRequest = createStartMessage(portal, newRunningSockets);
		
		/* Send the stats to the RunServer. */
		socketStatus.setRunningSockets(newRunningSockets);
		// Sync stays false until the reply confirms. A null reply leaves the new count cached but
		// out of sync, and the method returns false.
		socketStatus.setSync(false);
		MonMessage setResponse = commandRunner.sendQuery(portal, startRequest);

		if (setResponse != null) {
			socketStatus.setSync(true);
			return true;
		}
	
		return false;
	}

	private SocketStatus get(int i) {
		return ((SocketStatus)socketStatusList.get(i)); 
	}

	public int startAllSockets() throws InterruptedException {
		contactAll();
		int socketCount = 0;
		for (int i = 0; i < size(); i++) {
			try {
				if (monitor.isPortalActive(i)) {
					SocketStatus socketStatus = get(i);
					// The count added is read before setRunningSocketCount syncs the portal, so it
					// reflects the cached value.
					int availableSockets = socketStatus.getAvailableSockets();
					if (availableSockets > 0 && setRunningSocketCount(i, socketStatus.getTotalSockets())) {
						socketCount += availableSockets;
					}
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (HyperCastStatsException e) {
				e.printStackTrace();
			} catch (NoSuchPortalException e) {
				e.printStackTrace();
			}
		}
		return socketCount;
	}

	public int stopAllSockets() throws InterruptedException {
		contactAll();
		int socketCount = 0;
		for (int i = 0; i < size(); i++) {
			try {
				if (monitor.isPortalActive(i)) {
					SocketStatus socketStatus = get(i);
					int runningSockets = socketStatus.getRunningSockets();
					if (runningSockets > 0 && setRunningSocketCount(i, 0)) {
						socketCount += runningSockets;
					}
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (HyperCastStatsException e) {
				e.printStackTrace();
			} catch (NoSuchPortalException e) {
				e.printStackTrace();
			}
		}
		return socketCount;
	}

	public void flushAllSockets() throws NumberFormatException, HyperCastStatsException, InterruptedException, NoSuchPortalException {
		synchronized(lock) {
			updateSize();
			// There are two rounds. Totals are refreshed first, so the stop messages built by
			// createStartMessage cover every socket each RunServer now reports. A portal whose
			// count query fails still gets a stop message, built from its cached total.
			int[] activePortalIndices = monitor.getActivePortalIndices();
			MonMessage[] requests = new MonMessage[activePortalIndices.length];
			for (int i = 0; i < requests.length; i++) {
				requests[i] = monitor.createGetRequest();
				requests[i].addStat(XmlUtil.createXPath("/Portal/Appl/NumOfSockets"));
			}
			
			MonMessage[] numberReplies = runControl.getCommandRunner().sendQueries(activePortalIndices, requests);
			for (int i = 0; i < numberReplies.length; i++) {
				if (numberReplies[i] != null) {
					SocketStatus socketStatus = get(activePortalIndices[i]);
					if (numberReplies[i].isStatError(XmlUtil.createXPath("/Portal/Appl/NumOfSockets"))) {
						err.println("ERROR: statistics /Portal/Appl/NumOfSockets doesn't exist on RunServer " +
								activePortalIndices[i]);
					} else {
						socketStatus.setTotalSockets(Integer.parseInt(XmlUtil.getScalarValue(numberReplies[i].getStatValue(XmlUtil.createXPath("/Portal/Appl/NumOfSockets")))));
						socketStatus.setSync(true);
					}	
				} else {
					err.println("ERROR: cannot update number of sockets on RunServer " +
							activePortalIndices[i]);
				}
			}
			
			for (int i = 0; i < requests.length; i++) {
				SocketStatus socketStatus = get(activePortalIndices[i]);
				requests[i] = createStartMessage(activePortalIndices[i], 0);
				socketStatus.setSync(false);
				// The table is zeroed before sending. Portals that do not reply stay out of sync
				// with 0 cached.
				socketStatus.setRunningSockets(0);
			}
			
			MonMessage[] stopReplies = runControl.getCommandRunner().sendQueries(activePortalIndices, requests);
			for (int i = 0; i < stopReplies.length; i++) {
				if (stopReplies[i] != null) {
					get(activePortalIndices[i]).setSync(true);
				} else {
					err.println("ERROR: cannot flush sockets on RunServer " +
							activePortalIndices[i]);
				}
			}
		}
	}

	public void clearPortalList() throws InterruptedException {
		monitor.clearPortalList();
		reset();
	}

	public void compactPortalList() throws NumberFormatException, HyperCastStatsException, InterruptedException {
		monitor.compactPortalList();
		// Compacting changes portal indices, so the table is rebuilt and every portal is queried
		// again.
		reset();
		contactAll();
	}

	public int getAvailableSocketCount(int portal) throws InterruptedException {
		updateSize();
		return ((SocketStatus)socketStatusList.get(portal)).getAvailableSockets();
	}


	public int getTotalSocketCount(int portal) throws InterruptedException {
		updateSize();
		return ((SocketStatus)socketStatusList.get(portal)).getTotalSockets();
	}
	
	public int getRunningSocketCount(int portal) throws InterruptedException {
		updateSize();
		return ((SocketStatus)socketStatusList.get(portal)).getRunningSockets();
	}
	
	public boolean isSync(int portal) throws InterruptedException {
		updateSize();
		return ((SocketStatus)socketStatusList.get(portal)).isSync();
	}

	public boolean isActive(int portal) throws NoSuchPortalException, InterruptedException {
		updateSize();
		return monitor.isPortalActive(portal);
	}

	class SocketStatus {
		private int totalSockets;
		private int runningSockets;
		private boolean sync;
		private boolean contacted;
		
		public SocketStatus(int mSocketCount, int mRunningSockets, boolean mSync, boolean mContacted) {
			totalSockets = mSocketCount;
			runningSockets = mRunningSockets;
			sync = mSync;
			contacted = mContacted;
		}

		public int getRunningSockets() {
			return runningSockets;
		}

		public void setRunningSockets(int runningSockets) {
			this.runningSockets = runningSockets;
		}

		public boolean isSync() {
			return sync;
		}

		public void setSync(boolean sync) {
			this.sync = sync;
		}

		public int getTotalSockets() {
			return totalSockets;
		}

		public void setTotalSockets(int socketCount) {
			totalSockets = socketCount;
		}
		
		/**
		 * Total minus running. This is negative if the running count is set above the total.
		 */
		public int getAvailableSockets() {
			return getTotalSockets() - getRunningSockets();
		}
		
		public boolean isContacted() {
			return contacted;
		}

		public void setContacted(boolean contacted) {
			this.contacted = contacted;
		}
	}

	private void updateSize() throws InterruptedException {
		synchronized(lock) {
			int[] indices = monitor.getAllPortalIndices();
			// Fewer portals than entries means the indices no longer line up, so the table is
			// rebuilt. More portals adds placeholders with 0 sockets that are not yet contacted,
			// which contactAll then queries. For example, 3 entries and 5 portals add entries 3
			// and 4.
			if (socketStatusList.size() > indices.length) {
				reset();
				contactAll();
			} else if (socketStatusList.size() < indices.length) {
				for (int i = socketStatusList.size(); i < indices.length; i++) {
					socketStatusList.add(new SocketStatus(0, 0, false, false));
				}
				contactAll();
			}
		}
	}
	
	public void syncAll(boolean force) throws InterruptedException {
		synchronized(lock) {
			updateSize();
			int i = 0;
			try {
				// A NoSuchPortalException ends the loop, and later portals are left unsynced.
				// force also re-syncs portals that are already in sync.
				for (; i < size(); i++) {
					try {
						if (!isSync(i) || force)
							syncSingle(i);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (HyperCastStatsException e) {
						e.printStackTrace();
					}
				}
			} catch (NoSuchPortalException e) {
				//Do nothing
			}
		}
	}

	private void contactAll() throws InterruptedException {
		synchronized(lock) {
			updateSize();
			int i = 0;
			try {
				for (; i < size(); i++) {
					try {
						SocketStatus socketStatus = get(i);
						// Only portals never contacted are queried, so each one is tried once
						// after it is added, even if that query failed.
						if (!socketStatus.isContacted())
							syncSingle(i);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (HyperCastStatsException e) {
						e.printStackTrace();
					}
				}
			} catch (NoSuchPortalException e) {
				//Do nothing
			}
		}
	}

	/**
	 * Every call runs updateSize, so a size() in a loop condition can grow the table and contact
	 * new portals mid-loop.
	 */
	public int size() throws InterruptedException {
		updateSize();
		return socketStatusList.size();
	}

	public void sync(int i) throws InterruptedException, NoSuchPortalException, NumberFormatException, HyperCastStatsException {
		synchronized(lock) {
			updateSize();
			syncSingle(i);
		}
	}
	
	private void syncSingle(int runServer) throws InterruptedException, NoSuchPortalException, NumberFormatException, HyperCastStatsException {
		synchronized(lock) {
			SocketStatus socketStatus = (SocketStatus)socketStatusList.get(runServer);
	
			if (!monitor.isPortalActive(runServer)) {
				socketStatus.setSync(false);
				return;
			}
			
			CommandRunner commandRunner = runControl.getCommandRunner();
	
			MonMessage request = monitor.createGetRequest();
			request.addStat(XmlUtil.createXPath("/Portal/Appl/NumOfSockets"));
			for (int i = 1; i <= socketStatus.getTotalSockets(); i++) {
				request.addStat(XmlUtil.createXPath("/Portal/Appl/Socket[" + i + "]/Running"));
			}
	
			// Contacted is set before the query, so contactAll does not retry a portal whose reply
			// is null. Sync stays false until a complete reply is parsed below.
			socketStatus.setSync(false);
			socketStatus.setContacted(true);
			MonMessage sockResponse = commandRunner.sendQuery(runServer, request);
	
			if (sockResponse == null) {
				return;
			} 
			
			// Integer.parseInt throws NumberFormatException if the reported value is not a number.
			int socketCount = Integer.parseInt(XmlUtil.getScalarValue(sockResponse.getStatValue(XmlUtil.createXPath("/Portal/Appl/NumOfSockets"))));		
			/* The socket count changed; query again with the new count. */
			if (socketCount != socketStatus.getTotalSockets()) {
				socketStatus.setTotalSockets(socketCount);
				// The first request asked for Running only on the previously cached number of
				// sockets, so a changed count needs a second query that covers every socket. For
				// example, a cached total of 0 and a reply of 4 sets the total to 4, and the
				// repeat asks for Socket[1] to Socket[4]. The recursion ends once a reply matches
				// the cached total.
				syncSingle(runServer);
				return;
			}
			int runningCount = 0;
			// A socket whose Running stat reports an error is not counted as running.
			for (int i = 1; i <= socketStatus.getTotalSockets(); i++) {
				if (!sockResponse.isStatError(XmlUtil.createXPath("/Portal/Appl/Socket[" + i + "]/Running"))) {
				
					String running = XmlUtil.getScalarValue(
								sockResponse.getStatValue(XmlUtil.createXPath("/Portal/Appl/Socket[" + i + "]/Running")));
					boolean isRunning = running.equals("true");
		
					if (isRunning) 
						runningCount++;
				}
			}
						
			// By this point the cached total equals socketCount, because a differing count
			// recursed and returned above.
			boolean sockSync = socketStatus.getTotalSockets() >= socketCount || runningCount >= socketCount;
			socketStatus.setTotalSockets(socketCount);
			socketStatus.setRunningSockets(runningCount);
			socketStatus.setSync(sockSync);
		}
	}
	
	
	/*
	 * Discards all cached socket status and rebuilds the table from the
	 * current portal list.
	 */
	public void reset() throws InterruptedException {
		synchronized(lock) {
			// updateSize then refills the new empty list and contacts every portal.
			socketStatusList = new ArrayList();
			updateSize();
		}
	}
	
	public long getLastTimeStartingSockets() {
		return lastTimeStartingSockets;
	}
	
	public long getLastTimeStoppingSockets() {
		return lastTimeStoppingSockets;
	}
}
