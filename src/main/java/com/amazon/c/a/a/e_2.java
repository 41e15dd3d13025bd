/*
 * Holds four strings, fields c, d, e and f, set through paired setters that name them
 * certificateId, commonName, developerName and developerId. e() and f() resolve an ID and a name,
 * falling back from e to c and from f to d when the first is blank. c() and d() check those
 * resolved values, and the static texts a and b describe the checks for callers to report. equals
 * and hashCode use the raw fields rather than the resolved ones.
 */
package com.amazon.c.a.a;

public class e_2 {

    public static String a() {
        return a;
    }

    public static String b() {
        return b;
    }

    private String c;
    private String d;
    private String e;
    private String f;
    /**
     * Built once at class load with the simple class name, so renaming the class changes the text;
     * it states the same rule that c() tests.
     */
    private static final String a = String.format(
            "A valid instance of %s is required to have at least one non-blank ID, " +
                    "either developerId or certificateId, and at least one non-blank name, " +
                    "either developerName or commonName.",
            e_2.class.getSimpleName());
    private static final String b =
            String.format("A valid instance of %s is required to have a certificate ID.",
                    e_2.class.getSimpleName());

    /**
     * Tests the resolved values, not the raw fields: with e null, c "X", f null and d "  ", f()
     * returns "  ", which is blank, so the result is false.
     */
    public boolean c() {
        return !org.apache.commons.lang3.StringUtils.isBlank(e()) && !org.apache.commons.lang3.StringUtils.isBlank(f());
    }

    public boolean d() {
        return !org.apache.commons.lang3.StringUtils.isBlank(e());
    }

    /**
     * isBlank treats null, empty and whitespace alike, so any of these in e selects c, and c may
     * itself be null or blank.
     */
    public String e() {
        if (org.apache.commons.lang3.StringUtils.isBlank(e)) {
            return c;
        }
        return e;
    }

    /**
     * Compares the raw fields: e null with c "A" and e "A" with c null both give e() == "A" but
     * are unequal; the exact class check keeps subclasses unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (obj == this) {
            return true;
        } else if (obj.getClass() != getClass()) {
            return false;
        } else {
            e_2 rhs = (e_2) obj;
            return new org.apache.commons.lang3.builder.EqualsBuilder().append(e, rhs.e)
                    .append(f, rhs.f).append(c, rhs.c)
                    .append(d, rhs.d).isEquals();
        }
    }

    public String f() {
        if (org.apache.commons.lang3.StringUtils.isBlank(f)) {
            return this.d;
        }
        return f;
    }

    public String g() {
        return c;
    }

    public String h() {
        return d;
    }

    /**
     * Hashes the same four fields as equals, so equal objects always share a hash.
     */
    @Override
    public int hashCode() {
        return new org.apache.commons.lang3.builder.HashCodeBuilder().append(e).append(f).append(c)
                .append(d).toHashCode();
    }

    public String i() {
        return e;
    }

    public String j() {
        return f;
    }

    @Override
    public String toString() {
        return org.apache.commons.lang3.builder.ToStringBuilder.reflectionToString(this, org.apache.commons.lang3.builder.ToStringStyle.DEFAULT_STYLE);
    }

    /**
     * Each field has a setter returning this for chaining and a void twin; both only assign.
     */
    public e_2 a(String certificateId) {
        this.c = certificateId;
        return this;
    }

    public void b(String certificateId) {
        this.c = certificateId;
    }

    public e_2 c(String commonName) {
        this.d = commonName;
        return this;
    }

    public void d(String commonName) {
        this.d = commonName;
    }

    public e_2 g(String developerName) {
        this.f = developerName;
        return this;
    }

    public void h(String developerName) {
        this.f = developerName;
    }

    public e_2 e(String developerId) {
        this.e = developerId;
        return this;
    }

    public void f(String developerId) {
        this.e = developerId;
    }

}
