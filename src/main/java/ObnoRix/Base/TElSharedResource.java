package ObnoRix.Base;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A resource shared between threads: many readers or one writer; done() ends the access the
 * thread began.
 */
public class TElSharedResource
{
	protected final ReentrantReadWriteLock FLock = new ReentrantReadWriteLock();

	public void waitToRead()
	{
		FLock.readLock().lock();
	}

	public void waitToWrite()
	{
		FLock.writeLock().lock();
	}

	public void done()
	{
		if (FLock.isWriteLockedByCurrentThread())
			FLock.writeLock().unlock();
		else
			FLock.readLock().unlock();
	}
}
