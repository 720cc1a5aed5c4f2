package com.dalrovex.core.events.filter;

import com.dalrovex.core.events.EventSender;
import com.dalrovex.core.utils.logger.Logger;
import com.dalrovex.core.utils.logger.LoggerFactory;

/**
 * This class identifies the combination of the FilteredEventProvider from which a filtered event
 * was sent and the original event sender from which the raw event came.
 * This is done to be able to send events from several providers with all the same original
 * sender, and still distinguish which filtered provider they came from.
 *
 */
public class FilterIdentifier implements EventSender {
	
	private static final Logger logger = LoggerFactory.getLogger(FilterIdentifier.class);
	private FilteredEventProvider provider;
	private EventSender sender;
	
	/**
	 * Creates a new FilterIdentifier with specified FilteredEventProvider and EventSender
	 * @param provider the FilteredEventProvider to use in this identifier
	 * @param sender the EventSender to use in this identifier
	 */
	public FilterIdentifier(FilteredEventProvider provider, EventSender sender) {
		this.provider = provider;
		this.sender = sender;
	}

	@Override
	public int hashCode() {
		// Sums both parts so that identifiers equal on provider and sender get the same hash.
		return  provider.hashCode() +
				sender.hashCode() +
				44;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		// Exact class match, so an identifier never equals a bare sender with the same getSender
		// result.
		if (getClass() != obj.getClass()) return false;
		if (!provider.equals(((FilterIdentifier) obj).provider)) return false;
		if (!sender.equals(((FilterIdentifier) obj).sender)) return false;
		return true;
	}

	/**
	 * Unwraps to the raw sender's object, so listeners see the original sender while the
	 * identifier still tells providers apart.
	 */
	public Object getSender() {
		return sender.getSender();
	}
	
}
