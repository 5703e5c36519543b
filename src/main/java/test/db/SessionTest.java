/*
 * Builds three BasicInfo records, writes them to a content URI through a Session, and reads all
 * records back; TestRunner reaches testWrite and testReadAll by their test prefix.
 */
package test.db;

import android.net.Uri;

import com.obtatec.navil.db.BasicInfo;
import com.obtatec.navil.db.Session;

import test.TestCase;

/**
 * 数据库框架的测试
 */
public class SessionTest extends TestCase {

    public static final String TAG = "SessionTest";
    public static final String BASIC_INFO_URI = "content://com.obtatec.navil.provider/favorites";
    
    /**
     * Left empty; TestRunner invokes only methods whose names start with test, not run.
     */
    @Override
    public void run() {
    }
    
    public void testWrite(){
	BasicInfo bf1 = new BasicInfo();
	bf1.setTitle("购物");
	bf1.setItemType(2);
	bf1.setCellX(3);
	bf1.setCellY(3);
	bf1.setSpanX(1);
	bf1.setSpanY(1);
	bf1.setContainer(55);
	
	BasicInfo bf2 = new BasicInfo();
	bf2.setPackageName("com.tencent.qq2013");
	bf2.setClassName("com.tencent.qq2013.launchactivity");
	bf2.setIntent("com.tencent.qq2013-com.tencent.qq2013.launchactivity");
	bf2.setTitle("QQ2013");
	bf2.setSpanX(1);
	bf2.setSpanY(1);
	bf2.setCellX(3);
	bf2.setCellY(3);
	bf2.setContainer(55);
	
	// bf2 and bf3 share a title but differ in package, cell, span and container.
	BasicInfo bf3 = new BasicInfo();
	bf3.setPackageName("com.tencent.weixin2013");
	bf3.setClassName("com.tencent.weixin2013.launchactivity");
	bf3.setIntent("com.tencent.weixin2013-com.tencent.weixin2013.launchactivity");
	bf3.setTitle("QQ2013");
	bf3.setSpanX(2);
	bf3.setSpanY(2);
	bf3.setCellX(4);
	bf3.setCellY(4);
	bf3.setContainer(65);
	
	// All three writes go through one session and are followed by a single commit.
	Session session =  Session.openSession(Uri.parse(BASIC_INFO_URI));
	session.write(bf1);
	session.write(bf2);
	session.write(bf3);
	session.commit();
    }
    
    public void testReadAll(){
	Session s = Session.openSession(Uri.parse(BASIC_INFO_URI));
	// Nothing from readAll is kept or checked here.
	s.readAll();
	s.commit();
    }

}
