/*
 * Keeps recent tasks in a fixed-size ring whose oldest slot each insert overwrites. dump takes a
 * snapshot whose read cursor starts at the oldest entry, and push then walks it forward once,
 * skipping empty slots. The snapshot shares the same task array, and once push reaches the newest
 * slot it returns null from then on.
 */
package main.java.encephalon.profiler;

public class RequestCircularQueue {
	private final int QUEUE_MAX_SIZE;
	private int enumerator;
	private int pointer;
	private Task task[];
	private boolean done = false;

	public RequestCircularQueue(){
		this(200);
	}
	/**
	 * 
	 * @param maxSize タスクキューのサイズを設定します。
	 */
	public RequestCircularQueue(int maxSize){
		QUEUE_MAX_SIZE = maxSize;
		enumerator = 0;
		pointer = 0;
		task = new Task[QUEUE_MAX_SIZE];
	}

	public RequestCircularQueue(RequestCircularQueue other){
		QUEUE_MAX_SIZE = other.QUEUE_MAX_SIZE;
		enumerator = other.enumerator;
		pointer = other.enumerator + 1;
		task = other.task;
	}
	/**
	 * キューに新しいタスクを登録します。
	 * @param t
	 */
	public void insert(Task t){
		// enumerator marks the newest slot and is incremented before the write, so with size 3
		// inserts fill slots 1, 2, 0, 1 and so on.
		if(++enumerator >= QUEUE_MAX_SIZE){
			enumerator = 0;
		}
		task[enumerator] = t;
	}

	/**
	 * 現在のQueueが示す配列をdumpし、その内容を含む新しいRequestCircularQueueのインスタンスを返します。
	 * @return RequestCircularQueue
	 */

	public RequestCircularQueue dump(){
		RequestCircularQueue resultList = null;
		synchronized(this){
			resultList = new RequestCircularQueue(this);
		}
		// A null last slot means the ring has not wrapped yet, so reading starts at 0. Otherwise
		// the slot after the newest holds the oldest, and push wraps an index equal to the length
		// back to 0.
		if(task[QUEUE_MAX_SIZE - 1] == null){
			resultList.pointer = 0;
		}else{
			resultList.pointer = resultList.enumerator + 1;
		}
		return resultList;
	}
	/**
	 * キューから古いものから順にTaskを取り出します。nullが返却されたらキューのTaskは終端です。
	 * @return
	 */
	public Task push(){
		Task returnTask = null;
		while(true){
			if(done){
				return null;
			}
			if(pointer >= task.length){
				pointer = 0;
			}
			returnTask = task[pointer];
			if(pointer == enumerator){
				done = true;
				pointer++;
				break;
			}else{
				if(task[pointer++] != null){
					break;
				}
			}
		}

		return returnTask;
	}
	public int getPointer(){
		return pointer;
	}

	public Task getTask(){
		return task[pointer];
	}
	public Task getTask(int pos){
		return task[pos];
	}
}
