/*
 * Command that turns debug output to standard out on for "debug" and off for "nodebug"; any other
 * value, null included, throws.
 */
package com.talsaria.socket.command;

import com.talsaria.socket.common.Log;
import com.lxt2.framework.base.ICommand;

public class SocketLogCmd implements ICommand<Boolean> {

	/**
	 * 填充指令内容，触发指令
	 */
	@Override
	public Boolean execute(String param) throws Exception {
		if(param==null){  
			throw new Exception("命令参数不对："+param);
		}
		
		if (param.equals("debug")){
			Log.setDebugStdout(true);
		}else if(param.equals("nodebug")){
			Log.setDebugStdout(false);
		}else{
			throw new Exception("命令参数不对："+param);
		}
		return true;
	}


}
