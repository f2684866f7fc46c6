package cn.bravedor.android.bravedor.media.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 面试者角色类
 */
@Serializable
enum class InterviewRole {

    /**
     * 面试官
     */
    @SerialName("interviewer")
    INTERVIEWER,

    /**
     * 面试者
     */
    @SerialName("interviewee")
    INTERVIEWEE,


}
