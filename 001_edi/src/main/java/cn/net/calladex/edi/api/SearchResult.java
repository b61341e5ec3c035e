package cn.net.calladex.edi.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * search result: type, id, name, path
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchResult {
    private int type;
    private Long id;
    private String name;
    private String path;

    public SearchResult() {
    }

    public SearchResult(int type, Long id, String name, String path) {
        this.type = type;
        this.id = id;
        this.name = name;
        this.path = path;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return "SearchResult{" +
                "type=" + type +
                ", id=" + id +
                ", name='" + name + '\'' +
                ", path='" + path + '\'' +
                '}';
    }
}
