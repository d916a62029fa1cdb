package com.texterity.cms.data;

public class ArticleData
{
    private String articleId;
    private String title;
    private String articleBody;

    public String getArticleId()
    {
        return articleId;
    }

    public String getTitle()
    {
        return title;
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
