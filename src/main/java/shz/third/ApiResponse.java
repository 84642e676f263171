package shz.third;

/**
 * 第三方接口响应类型
 */
public interface ApiResponse {
}
