/*
 * Tracks quest progress for the current location, using Profile.curProfile.currentTask as the row
 * in tasks and curProfile.completed as one flag per entry. processTasks checks pending entries and
 * marks them done, deducting resources for collect goals. getTexts, getBuildIds and getResourses
 * read the same row for display. setNextTask switches location and resets the flags, which keeps
 * completed the same length as the row.
 */
package com.jalrorel.game.kingdom.currentdata;

import com.jalrorel.game.kingdom.scene.SceneTown;

public class TaskManager {
	/**
	 * These values are matched against element 1 of each entry.
	 */
	public static final int COLLECT = 0;
	public static final int BUILD = 1;
	public static final int GOTO = 2;
	public static final int TASK_1 = 0;
	public static final int TASK_2 = 0;
	public static final int TASK_3 = 0;
	public static final int TASK_4 = 0;
	public static final int TASK_5 = 0;
	public static final int TASK_6 = 0;
	public static final int TASK_7 = 0;

	// each entry: text id, task type, then arguments (quantity/resource pairs for COLLECT); {-1} waits for the previous entry
	public final static int[][][] tasks_premium = {
			{{183}, {184,0,1,22}, {185,0,5,0}},
			{{186}, {187,1,3}, {188,1,9}, {189,0,1,24}, {-1}, {190,0,5,1,2,8}},
			{{191}, {192,1,2}, {193,0,10,2}, {194,2,5}, {-1}, {195,2,6}, {-1}, {196,0,10,8}, {197,0,1,26}},
			{{198}, {199,1,4}, {200,1,5}, {201,2,8}, {-1}, {202,2,9}, {-1}, {203,0,5,8,5,9,10,10}},
			{{204}, {205,1,6}, {206,1,7}, {207,0,5,11}, {208,2,12}, {-1}, {209,0,1,29,1,28}},
			{{210}, {211,1,8}, {212,0,5,12}, {213,2,15}, {-1}, {214,2,14}, {-1}, {215,0,30,8,20,9,10,10,2,13,1,30}},
			{{216}, {217,2,18}, {-1}, {218,2,17}, {-1}, {219,0,120,2,60,5,90,6,10,12,5,13}, {220,0,100,8,80,9,20,10,10,12,5,13}, {221,0,1,32}},
	};
	
	public final static int[][][] tasks_freemium = {
			{{183}, {184,0,1,22}, {185,0,10,0}},
			{{186}, {187,1,3}, {188,1,9}, {189,0,1,24}, {-1}, {190,0,5,1,2,8}},
			{{191}, {192,1,2}, {193,0,30,2}, {194,2,5}, {-1}, {195,2,6}, {-1}, {196,0,20,8}, {197,0,1,26}},
			{{198}, {199,1,4}, {200,1,5}, {201,2,8}, {-1}, {202,2,9}, {-1}, {203,0,30,8,20,9,30,10}},
			{{204}, {205,1,6}, {206,1,7}, {207,0,20,11}, {208,2,12}, {-1}, {209,0,1,29,1,28}},
			{{210}, {211,1,8}, {212,0,30,12}, {213,2,15}, {-1}, {214,2,14}, {-1}, {215,0,60,8,60,9,10,10,8,13,1,30}},
			{{216}, {217,2,18}, {-1}, {218,2,17}, {-1}, {219,0,120,2,150,5,300,6,20,12,20,13}, {220,0,100,8,120,9,15,10,20,12,20,13}, {221,0,1,32}},
	};

	
	/**
	 * There is one slot per location, as many as in tasks_premium. Every method below indexes it
	 * by currentTask, so that slot must hold a table before they run.
	 */
	public final static int[][][] tasks = new int[tasks_premium.length][][];
	
	/**
	 * Entry 0 is the title, so the loop starts at 1. A {-1} entry blocks every later entry until
	 * the entry before it is complete, and this stops early at such a barrier. Once the game is
	 * complete it always reports false.
	 */
	public static boolean processTasks()	{
		boolean newFinished=false;
		
		for (int i=1;i<Profile.curProfile.completed.length;i++)	{
			if (!Profile.curProfile.completed[i])	{				
				if (tasks[Profile.curProfile.currentTask][i][0]==-1){
					if (!Profile.curProfile.completed[i-1])
						break;
				} else
				{
					// A completed entry is never checked again. Since entry i-1 is handled before
					// a barrier at i, finishing it in this pass lets later entries be checked in
					// the same pass. A barrier's own flag is never set.
					Profile.curProfile.completed[i]=checkComplete(tasks[Profile.curProfile.currentTask][i]);
					if (Profile.curProfile.completed[i]) newFinished = true;
				}					
			}
		}

		// Flags and resource deductions made above still stand; only the return value is
		// suppressed.
		if(Profile.curProfile.bGameCompleted)
			newFinished = false;
		 
		return newFinished;
	}
	
	public static void setNextTask(int location)
	{
		// Calling with the current location keeps its progress. Otherwise a fresh all-false array
		// is sized to the new row, with slots for the title and barriers.
		if (Profile.curProfile.currentTask==location) return;
		Profile.curProfile.completed=new boolean[tasks[location].length];
		Profile.curProfile.currentTask = location;
	}
	
	/**
	 * COLLECT reads (quantity, resource index) pairs from index 2, and all must be met before any
	 * is subtracted. For {185,0,5,0} it needs 5 of resource 0 and then removes 5. BUILD maps its
	 * 1-based id through SceneTown.buildPath and fails while the building reads -1. GOTO needs a
	 * nonzero visit count. Any other type fails.
	 */
	private static boolean checkComplete(int[] task) {
		boolean result=false;
		result=true;
		switch(task[1])	{
			case COLLECT :
				for (int i=2;i<task.length;i+=2) {
					if (Profile.curProfile.resources[task[i+1]].get()<task[i]) {
						result=false;
						break;
					}
				}
				if (result) {
					for (int i=2;i<task.length;i+=2) {
						Profile.curProfile.resources[task[i+1]].sub(
								task[i]);							
					}
				}
				break;
			case BUILD :
				int path=SceneTown.buildPath[task[2]-1];
				if (Profile.curProfile.buildings[path].get()==-1)	{
					result=false;
				}
				break;
			case GOTO :
				if (Profile.curProfile.timesBeen[task[2]].get()==0)	{
					result=false;
				}
				break;			
			default :
				result=false;
		}
		return result;
	}

	/**
	 * Returns (text id, flag) pairs for entries not yet done, up to the first barrier whose
	 * previous entry is still pending. The title at index 0 is included while its flag is false,
	 * and the flag written is always 0. For a fresh row {183},{184..},{185..} the result is
	 * [183,0,184,0,185,0].
	 */
	public static int[] getTexts()	{		
		int count=0;
		for (int i=0;i<Profile.curProfile.completed.length;i++)	{
			if (tasks[Profile.curProfile.currentTask][i][0]==-1){
				if (!Profile.curProfile.completed[i-1])
					break;
			} else
				if (!Profile.curProfile.completed[i]) count++;
		}
		
		int[] texts=new int[count*2];	
		count=0;
		for (int i=0;i<Profile.curProfile.completed.length;i++)	{
			if (tasks[Profile.curProfile.currentTask][i][0]!=-1 && !Profile.curProfile.completed[i]) {
				texts[count*2]=tasks[Profile.curProfile.currentTask][i][0];
				texts[count*2+1]=Profile.curProfile.completed[i]?1:0;
				count++;
			}
			// The second loop does not test barriers, so stopping at the count found by the first
			// loop keeps it from reading past one.
			if (count==texts.length/2) break;
		}
		return texts;
	}
	
	/**
	 * Lists the zero-based building ids of pending BUILD entries before the first blocking
	 * barrier, skipping the title. For a fresh row with {187,1,3} and {188,1,9}, it returns [2,8].
	 */
	public static int[] getBuildIds()	{		
		int count=0;
		for (int i=1;i<Profile.curProfile.completed.length;i++)	{
			if (tasks[Profile.curProfile.currentTask][i][0]==-1){
				if (!Profile.curProfile.completed[i-1])
					break;
			} else
				if (tasks[Profile.curProfile.currentTask][i][1]==1 && !Profile.curProfile.completed[i]) 
					count++;
		}
		
		int[] texts=new int[count];	
		count=0;
		for (int i=1;i<Profile.curProfile.completed.length;i++)	{
			if (tasks[Profile.curProfile.currentTask][i][0]!=-1 && tasks[Profile.curProfile.currentTask][i][1]==1
				&& !Profile.curProfile.completed[i])
			{
				texts[count]=tasks[Profile.curProfile.currentTask][i][2]-1;
				count++;
			}
			if (count==texts.length) break;
		}
		return texts;
	}

	/**
	 * Finds the first entry whose text id matches. COLLECT returns its pairs as they are, so
	 * {190,0,5,1,2,8} gives [5,1,2,8]. BUILD returns the building's price row with the two values
	 * of each pair swapped. GOTO entries and unknown ids return null.
	 */
	public static int[] getResourses(int id)	{		
		int[] t=null;
		int taskID=-1;
		for (int i=0;i<tasks[Profile.curProfile.currentTask].length;i++)	{
			if (tasks[Profile.curProfile.currentTask][i][0]==id) {
				taskID=i;
				break;
			}					
		}
		if (taskID!=-1)	{
			int[] task=tasks[Profile.curProfile.currentTask][taskID];
			switch(task[1])	{
				case COLLECT:
					t=new int[task.length-2];
					for (int i=2;i<task.length;i++)	{
						t[i-2]=task[i];
					}
					break;
				case BUILD:
					t=new int[SceneTown.buildingPrices[task[2]-1][0].length];	
					for (int i=0;i<t.length;i+=2)	{
						t[i]=SceneTown.buildingPrices[task[2]-1][0][i+1];
						t[i+1]=SceneTown.buildingPrices[task[2]-1][0][i];
					}
					break;
				default:
			}
		}
		return t;
	}
	
	/**
	 * Ignores the title and barriers. Unlike processTasks, it does not stop at a barrier, so every
	 * real entry must be flagged.
	 */
	public static boolean isLevelCompleted()	{		
		for (int i=1;i<tasks[Profile.curProfile.currentTask].length;i++)	{
			if (tasks[Profile.curProfile.currentTask][i][0]!=-1 && !Profile.curProfile.completed[i])
				return false;
		}
		return true;
	}

}
