/*
 * Collects test classes and runs each by reflection: every declared method whose name starts with
 * test is invoked on a fresh instance.
 */
package test;

import com.obtatec.navil.debug.ExceptionInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 *　测试集合
 */
public class TestRunner {
    public ArrayList<Class<?>> mTestCaseList;
    
    public TestRunner(){
	mTestCaseList = new ArrayList<Class<?>>();
    }
    
    /**
     * Any failure, including a missing no-arg constructor, is rethrown as a RuntimeException, so
     * remaining methods and classes are skipped.
     */
    public static void run(Class<?> testCase){
	try {	    
	    Object testCaseObject = testCase.newInstance();
	    //得到拥有的方法
	    Method[] methods = testCaseObject.getClass().getDeclaredMethods();
	    for(Method m: methods){
		if (!m.getName().startsWith("test"))
		    continue;
		
		m.invoke(testCaseObject);
	    }
	} catch (Exception e) {
	    throw new RuntimeException(ExceptionInfo.getInfo(e));
	}
    }
    
    
    public void addTestCase(Class<?> testCase){
	mTestCaseList.add(testCase);	
    }
    
    public void run() {
	for(Class<?> t : mTestCaseList){
	    run(t);
	}
    }

}
