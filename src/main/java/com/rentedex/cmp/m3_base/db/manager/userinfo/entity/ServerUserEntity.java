/*
 * Maps the data object of a login answer: statistic id, ticket, the member who logged in, and the
 * user's settings. Gson fills the private fields, and there are no setters, so the values come
 * from the parsed answer.
 */
package com.rentedex.cmp.m3_base.db.manager.userinfo.entity;

/** The data object of a login answer, read with Gson. */
public class ServerUserEntity {

    private String statisticId;
    private String ticket;
    private CurrentMember currentMember;
    private ServerUserConfig config;

    public String getStatisticId() {
        return statisticId;
    }

    public String getTicket() {
        return ticket;
    }

    public CurrentMember getCurrentMember() {
        return currentMember;
    }

    public ServerUserConfig getConfig() {
        // Never null: a missing config becomes an empty ServerUserConfig with null strings and
        // false flags, so callers can read it without a check.
        return config == null ? new ServerUserConfig() : config;
    }

    /** The member who logged in. */
    public static class CurrentMember {
        private String id;
        private String name;
        private String accShortName;
        private String accountId;
        private String departmentId;
        private String levelId;
        private String postId;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getAccShortName() {
            return accShortName;
        }

        public String getAccountId() {
            return accountId;
        }

        public String getDepartmentId() {
            return departmentId;
        }

        public String getLevelId() {
            return levelId;
        }

        public String getPostId() {
            return postId;
        }
    }
}
