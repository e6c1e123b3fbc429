/*
 * Holds string constants: eight-digit result codes compared as text, a default JSON attribute
 * value and a default algorithm setting; the private constructor prevents instances.
 */
package cn.lansatec.service.organization.common;

public class CwosConst {

    /**
     * 成功结果码
     */
    public static final String  RESULT_CODE_SUCCESS = "00000000";

    /**
     * 失败结果码
     */
    public static final String  RESULT_CODE_FAIL = "99999999";

    /**
     * 底库为空
     */
    public static final String RESULT_CODE_EMPTY_REPO = "20030000";

    /**
     * 认证图片不存在
     */
    public static final String RESULT_CODE_FACE_NOT_EXIST = "20010006";

    /**
     * An empty JSON object, kept as a string.
     */
    public static final String FEATUREATTR = "{}";

    /**
     * 底库已经存在
     */
    public static final String RESULT_CODE_REPO_EXISTS = "20010000";

    /**
     * 底库Id不存在
     */
    public static final String RESULT_CODE_REPO_NOT_EXISTS = "20010004";



    /**
     * 默认的算法版本
     */
    public static final String ALGO_VERSION = "recog_model=./models_cpu/recoModels_180814_rt_pa_101/CWR_Config3.0_1_n.xml";


    /**
     * 避免静态工具类被实例化
     * */
    private CwosConst() { }
}
