package com.evdenor.manager;

import java.util.UUID;

/**
 * Generates random UUIDs.
 *
 */
enum UuidGenerator{
    INSTANCE;

    /**
	 * Generate a UUID using Java UUID generator
	 * @return UUID
	 */
	protected String generateUuid(){
		return UUID.randomUUID().toString();
	}
	
	/**
	 * Every call returns a new random 36-character UUID; nothing is cached.
	 */
	protected String getUuid(){
		return generateUuid();
	}
}
