/*
 * Article record of an id and a body. The id has only a getter and comes from whatever fills the
 * field, while the body can be replaced.
 */
package com.texterity.cms.data;

public class ArticleData
{
    private String articleId;
    private String articleBody;

    public String getArticleId()
    {
        return articleId;
    }

    public String getArticleBody()
    {
        return articleBody;
    }

    public void setArticleBody(String articleBody)
    {
        this.articleBody = articleBody;
    }
}
