package cn.callebex.n2ping.BaseClass;

import util.core.DebugLog;

import java.util.ArrayList;
import java.util.Map;

/**
 * Candidate paths as maps holding Long values for DELAY_A and DELAY_B, Double loss fractions (0 to
 * 1) for LOST_A and LOST_B, and an Integer under EXIT. Only add is synchronized.
 */
public class PathList {
	public static ArrayList<Map<String,Object>> p_list=new ArrayList<Map<String,Object>>();

	public PathList(){
	}	
	
	public synchronized static void add(Map<String, Object> path){
		p_list.add(path);
	}

	// 为每条路径计算并记录评分，返回评分最低的路径
	public static Map<String,Object> getBestPath(){
		
		// Stores SCORE on every entry before comparing. A missing key or a value of another type
		// throws during unboxing or the cast.
		for (int i = 0; i < p_list.size(); i++) {//子路径

				p_list.get(i).put("SCORE", getScore(p_list.get(i)));
				//入口条目
				DebugLog.logInt("exit", (Integer)p_list.get(i).get("EXIT"));
				
				//总评分
				DebugLog.logDouble("score", getScore(p_list.get(i)));

				DebugLog.logString("DELAY_A", String.valueOf(p_list.get(i).get("DELAY_A")));
				DebugLog.logString("DELAY_B", String.valueOf(p_list.get(i).get("DELAY_B")));
				DebugLog.logString("LOST_A", String.valueOf(p_list.get(i).get("LOST_A")));
				DebugLog.logString("LOST_B", String.valueOf(p_list.get(i).get("LOST_B")));
				
		}

		//比较for循环（第一次比较存储索引值，第二次比较如果大于第一次，直接下一次，如果小于，更新存储索引值）
		
		int best_path = 0;
		// Strictly less-than, so on a tie the earlier entry wins. An empty list makes the final
		// get(0) throw.
		for (int i = 0; i < p_list.size(); i++) {//子路径
			if((long)(p_list.get(i).get("SCORE"))<(long)(p_list.get(best_path).get("SCORE"))){
				best_path=i;
			}
		}
		DebugLog.logInt("best_path", best_path);
		return p_list.get(best_path);
 
	}
	// 评分 = DELAY_A*(LOST_A+1) + DELAY_B*(LOST_B+1)，越小越好
	public static long getScore(Map<String,Object> path){
		
		long delayA=(Long)path.get("DELAY_A");
		double lossA=(Double)path.get("LOST_A");
		long delayB=(Long)path.get("DELAY_B");
		double lossB=(Double)path.get("LOST_B");

		// For example, DELAY_A 40 with LOST_A 1, and DELAY_B 30 with LOST_B 0, gives 40*2 + 30*1 =
		// 110.
		return (long)(delayA*(lossA+1)+delayB*(lossB+1));
	}
}
