/*
 * Stand-in for the maker's account SDK (not the real one): a new nickname.
 */
package cn.com.broadlink.account.params;

public class NicknameParam {
    private String nickname;

    public NicknameParam(String nickname) {
        this.nickname = nickname;
    }

    public String getNickname() {
        return nickname;
    }
}
