/*
 * Holds two shared language code sets: every supported code, including regional ones such as en_us
 * and pt_br, and one holding only pt.
 */
package com.cylara.mobiaudit;

import java.util.Arrays;
import java.util.HashSet;

public class MobiAuditApplication extends BaseApplication {
    
	public static final HashSet<String>SUPPORTED_LANGUAGES=new HashSet<String>(Arrays.asList("ar","bg","ca","cs","da","de","el","en","en_us","es","fi","fr","hr","it","ja","ko","nl","no","pt","pt_br","ru","sk","sl","sv","vi","zh"));
	public static final HashSet<String>PT_ONLY_LANGUAGES=new HashSet<String>(Arrays.asList("pt"));

}
